/*
 * Pairs one image with the features requested for it, serialized as one kotlinx object.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable data class VisionImageRequest(
    val image: VisionImage,
    val features: List<VisionFeature>
)
