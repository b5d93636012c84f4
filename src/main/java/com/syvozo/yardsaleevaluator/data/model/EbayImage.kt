/*
 * Serializable holder for one image link, which may be absent and defaults to null.
 */
package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EbayImage(val imageUrl: String? = null)
