/*
 * Serializable feature entry: a required type string, with maxResults defaulting to 10 when
 * omitted.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionFeature(
    val type: String,
    val maxResults: Int = 10
)
