/*
 * Decodes one annotation result holding label, logo and web detections or an error, each null when
 * missing from the JSON.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionAnnotationResponse(
    val labelAnnotations: List<VisionAnnotation>? = null,
    val logoAnnotations: List<VisionAnnotation>? = null,
    val webDetection: VisionWebDetection? = null,
    val error: VisionError? = null
)
