/*
 * Serializable holder for one image's content string, nested inside VisionImageRequest.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable data class VisionImage(
    val content: String
)
