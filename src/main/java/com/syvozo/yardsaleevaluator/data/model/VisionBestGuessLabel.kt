/*
 * Serializable holder for one optional best-guess label, null when the input omits it.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VisionBestGuessLabel(
    val label: String? = null
)
