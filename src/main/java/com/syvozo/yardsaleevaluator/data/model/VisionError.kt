/*
 * Serializable error with an optional numeric code and message, both defaulting to null.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionError(
    val code: Int? = null,
    val message: String? = null
)
