/*
 * One label or logo entry; fields missing from the JSON stay null.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionAnnotation(
    val description: String? = null,
    val score: Float? = null
)
