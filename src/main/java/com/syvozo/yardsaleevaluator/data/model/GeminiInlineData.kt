/*
 * Serializable pair of MIME type and data strings, with mimeType written under the JSON key
 * mime_type.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GeminiInlineData(
    @SerialName("mime_type") val mimeType: String,
    val data: String
)
