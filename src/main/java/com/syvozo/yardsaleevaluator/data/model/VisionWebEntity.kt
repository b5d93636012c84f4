/*
 * One web entity from Cloud Vision's web detection; description may be absent.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionWebEntity(
    val description: String? = null
)
