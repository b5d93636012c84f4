/*
 * A response part; parts without a text field decode with text null.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeminiPartResponse(
    val text: String? = null
)
