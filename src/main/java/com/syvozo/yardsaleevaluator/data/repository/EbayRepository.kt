package com.syvozo.yardsaleevaluator.data.repository

import android.util.Base64

import com.syvozo.yardsaleevaluator.data.model.EbayListingItem
import com.syvozo.yardsaleevaluator.data.model.EbaySearchResponse
import com.syvozo.yardsaleevaluator.data.model.EbaySearchResult
import com.syvozo.yardsaleevaluator.data.remote.EbayApi

// Class for getting data from the EBAY API
class EbayRepository(private val ebayApi: EbayApi) {

    // Cached access token and its expiration time
    private var cachedToken: String? = null
    private var tokenExpirationTime: Long = 0

    /**
     * Search eBay for items matching the query
     */
    suspend fun searchItems(query: String): Result<EbaySearchResult> {
        return try {
            val token = getAccessToken()
            val authHeader = "Bearer $token"

            val response = ebayApi.searchItems(
                authHeader = authHeader,
                query = query
            )

            Result.success(processSearchResults(response))
        } catch (e: Exception) {
            // Token and search failures both come back as a failed Result instead of being thrown.
            Result.failure(EbayException("eBay API error: ${e.message}", e))
        }
    }

    /**
     * Get or refresh the OAuth access token
     */
    private suspend fun getAccessToken(): String {
        // Taken before the token request, so the expiry is counted from before the network call.
        val currentTime = System.currentTimeMillis()

        // Return cached token if still valid
        cachedToken?.let { token ->
            if (currentTime < tokenExpirationTime) {
                return token
            }
        }

        // Get new token
        val clientId = "YOUR_EBAY_CLIENT_ID"
        val clientSecret = "YOUR_EBAY_CLIENT_SECRET"
        // NO_WRAP keeps the encoded credentials on one line for the header.
        val base64Credentials = Base64.encodeToString(
            "$clientId:$clientSecret".toByteArray(),
            Base64.NO_WRAP
        )

        val authHeader = "Basic $base64Credentials"

        val response = ebayApi.getAccessToken(authHeader = authHeader)

        // Cache the token (subtract 60 seconds for safety buffer)
        cachedToken = response.accessToken
        // expiresIn is in seconds, and a minute is taken off so the token is replaced before the
        // server rejects it. For example, 7200 gives 7,140,000 ms past currentTime.
        tokenExpirationTime = currentTime + ((response.expiresIn - 60) * 1000L)

        return response.accessToken
    }

    /**
     * Process raw search response into useful metadata
     */
    internal fun processSearchResults(response: EbaySearchResponse): EbaySearchResult {
        // A null summary list is handled as no results.
        val items = response.itemSummaries ?: emptyList()

        if (items.isEmpty()) {
            return EbaySearchResult(
                lowestPrice = null,
                highestPrice = null,
                averagePrice = null,
                totalWatchers = 0,
                itemCount = 0,
                lowestPriceUrl = null,
                highestPriceUrl = null
            )
        }

        var lowestPrice: Double? = null
        var highestPrice: Double? = null
        var lowestPriceUrl: String? = null
        var highestPriceUrl: String? = null
        var totalWatchers = 0
        val prices = mutableListOf<Double>()
        val imageUrls = mutableListOf<String>()
        val allListings = mutableListOf<EbayListingItem>()

        // Items with a missing or unparsable price still count toward itemCount, watchers and
        // images, but not toward prices or allListings.
        items.forEach { item ->
            // Process price and URL
            item.price?.value?.toDoubleOrNull()?.let { price ->
                prices.add(price)

                // Track lowest price and its URL
                if (lowestPrice == null || price < lowestPrice!!) {
                    lowestPrice = price
                    lowestPriceUrl = item.itemWebUrl
                }

                // Track highest price and its URL
                if (highestPrice == null || price > highestPrice!!) {
                    highestPrice = price
                    highestPriceUrl = item.itemWebUrl
                }

                // Add to all listings
                allListings.add(
                    EbayListingItem(
                        price = price,
                        itemWebUrl = item.itemWebUrl,
                        imageUrl = item.image?.imageUrl,
                        watchCount = item.watchCount ?: 0 // Add watch count for this listing
                    )
                )
            }

            // Count watchers
            item.watchCount?.let {
                totalWatchers += it
            }

            // Collect image URLs (limit to first 5)
            if (imageUrls.size < 5) {
                item.image?.imageUrl?.let {
                    imageUrls.add(it)
                }
            }
        }

        // Calculate average price
        val averagePrice = if (prices.isNotEmpty()) {
            prices.average()
        } else null

        return EbaySearchResult(
            lowestPrice = lowestPrice,
            highestPrice = highestPrice,
            averagePrice = averagePrice,
            totalWatchers = totalWatchers,
            itemCount = items.size,
            lowestPriceUrl = lowestPriceUrl,
            highestPriceUrl = highestPriceUrl,
            listingImageUrls = imageUrls,
            listings = allListings
        )
    }
}
