package com.syvozo.yardsaleevaluator.data.model

/**
 * A listing with a parsed price, kept for aggregation and image matching.
 */
data class EbayListingItem(
    val price: Double,
    val itemWebUrl: String?,
    val imageUrl: String?,
    val watchCount: Int
)
