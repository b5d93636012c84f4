package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

// Search by Image API data models
@Serializable
data class VisionAnnotateRequest(
    val requests: List<VisionImageRequest>
)
