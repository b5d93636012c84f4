/*
 * Top-level search reply holding listing summaries and a total, each null if absent.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EbaySearchResponse(
    val itemSummaries: List<EbayItemSummary>? = null,
    val total: Int? = null
)
