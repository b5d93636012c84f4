/*
 * Serializable settings whose defaults are temperature 0.1 and maxOutputTokens 100 when no values
 * are passed.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeminiGenerationConfig(
    val temperature: Double = 0.1,
    val maxOutputTokens: Int = 100
)
