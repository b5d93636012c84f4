/*
 * Body for generateContent; a generationConfig left at its null default is not written.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeminiRequest(
    val contents: List<GeminiContentRequest>,
    val generationConfig: GeminiGenerationConfig? = null
)
