/*
 * Holds a price's value and currency as strings, each null when absent from input.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EbayPrice(
    val value: String? = null,
    val currency: String? = null
)
