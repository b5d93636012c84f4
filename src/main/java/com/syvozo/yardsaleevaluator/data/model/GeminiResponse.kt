/*
 * Serializable wrapper for a Gemini reply; a missing candidates field decodes as null.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeminiResponse(
    val candidates: List<GeminiCandidate>? = null
)
