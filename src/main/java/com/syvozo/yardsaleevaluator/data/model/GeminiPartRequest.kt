package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A part carries either text or inline data; the unset one is left out of the JSON.
 */
@Serializable
data class GeminiPartRequest(
    val text: String? = null,
    @SerialName("inline_data") val inlineData: GeminiInlineData? = null
)
