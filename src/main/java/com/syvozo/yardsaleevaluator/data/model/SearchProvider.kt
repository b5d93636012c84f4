/*
 * Lists the two search back ends, each pairing a short label with a one-line summary of how it
 * identifies and prices items.
 */
package com.syvozo.yardsaleevaluator.data.model

enum class SearchProvider(val displayName: String, val description: String) {
    GEMINI(
        displayName = "Gemini",
        description = "AI identifies item with price estimates, eBay search + visual matching"
    ),
    SEARCH_BY_IMAGE(
        displayName = "Search by Image",
        description = "Vision API web detection (like Google Lens), eBay-only pricing"
    )
}
