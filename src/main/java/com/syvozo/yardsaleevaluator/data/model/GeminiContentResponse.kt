/*
 * A candidate's content; parts stays null when the JSON omits it.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeminiContentResponse(
    val parts: List<GeminiPartResponse>? = null
)
