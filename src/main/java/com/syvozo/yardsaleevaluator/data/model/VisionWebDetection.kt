/*
 * Web detection result whose two lists default to null, so kotlinx decoding accepts input missing
 * either field.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionWebDetection(
    val bestGuessLabels: List<VisionBestGuessLabel>? = null,
    val webEntities: List<VisionWebEntity>? = null
)
