/*
 * Serializable wrapper for a Vision annotate reply; a missing responses field decodes as null.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionAnnotateResponse(
    val responses: List<VisionAnnotationResponse>? = null
)
