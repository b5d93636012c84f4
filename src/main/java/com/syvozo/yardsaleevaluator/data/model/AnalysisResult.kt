/*
 * Holds price and listing figures for one item and turns them into display text, an eBay search
 * link and a 0–1 trend score. Missing prices or match score show as "--", and prices are formatted
 * as US dollars.
 */
package com.syvozo.yardsaleevaluator.data.model

import android.net.Uri
import java.text.NumberFormat
import java.util.Locale

data class AnalysisResult(
    val itemName: String,
    val lowestPrice: Double?,
    val highestPrice: Double?,
    val averagePrice: Double?,
    val watcherCount: Int,
    val itemCount: Int,
    val lowestPriceUrl: String? = null,
    val highestPriceUrl: String? = null,
    val matchScore: Int? = null // Shown as a percentage
) {
    fun getFormattedLowestPrice(): String = lowestPrice?.let { formatPrice(it) } ?: "--"
    fun getFormattedHighestPrice(): String = highestPrice?.let { formatPrice(it) } ?: "--"
    fun getFormattedAveragePrice(): String = averagePrice?.let { formatPrice(it) } ?: "--"
    fun getFormattedWatcherCount(): String = watcherCount.toString()
    fun getFormattedItemCount(): String = itemCount.toString()
    fun getFormattedMatchScore(): String = matchScore?.let { "$it%" } ?: "--"

    fun getEbaySearchUrl(): String {
        // The item name is URL-encoded so spaces and symbols stay inside the query value.
        return "https://www.ebay.com/sch/i.html?_nkw=${Uri.encode(itemName)}"
    }

    private fun formatPrice(price: Double): String {
        val formatter = NumberFormat.getCurrencyInstance(Locale.US)
        // The USD currency format already shows two decimals, so 12.5 prints as "$12.50".
        formatter.maximumFractionDigits = 2
        return formatter.format(price)
    }

    // Watchers per listing, scaled so that 15 or more gives the full score of 1
    fun getTrendScore(): Float {
        // With no listings it returns 0 instead of dividing by zero.
        if (itemCount == 0) return 0f
        val watchersPerListing = watcherCount.toFloat() / itemCount.toFloat()
        // 30 watchers over 4 listings is 7.5 per listing, giving 0.5. 60 watchers over 2 listings
        // is 30, which is capped at 1.
        return (watchersPerListing / 15f).coerceIn(0f, 1f)
    }
}
