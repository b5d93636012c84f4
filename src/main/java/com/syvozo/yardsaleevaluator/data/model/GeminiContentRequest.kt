/*
 * Serializable wrapper whose parts field holds an ordered list of GeminiPartRequest values.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeminiContentRequest(
    val parts: List<GeminiPartRequest>
)
