/*
 * One candidate in a Gemini response; content stays null when the JSON omits it.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeminiCandidate(
    val content: GeminiContentResponse? = null
)
