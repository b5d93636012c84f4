/*
 * Summarizes searched listings as price range and average, watcher and item counts, extreme-price
 * links and image URLs.
 */
package com.syvozo.yardsaleevaluator.data.model

/**
 * Not serializable; prices and URLs are nullable, while both lists default to empty.
 */
data class EbaySearchResult(
    val lowestPrice: Double?,
    val highestPrice: Double?,
    val averagePrice: Double?,
    val totalWatchers: Int,
    val itemCount: Int,
    val lowestPriceUrl: String?,
    val highestPriceUrl: String?,
    val listingImageUrls: List<String> = emptyList(),
    val listings: List<EbayListingItem> = emptyList()
)
