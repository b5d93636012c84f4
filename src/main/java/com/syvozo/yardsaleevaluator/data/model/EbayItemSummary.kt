package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

/**
 * One listing of an eBay Browse item_summary/search response; every field may be absent.
 */
@Serializable
data class EbayItemSummary(
    val price: EbayPrice? = null,
    val itemWebUrl: String? = null,
    val image: EbayImage? = null,
    val watchCount: Int? = null
)
