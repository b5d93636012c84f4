package com.syvozo.yardsaleevaluator.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * eBay OAuth client-credentials token; expiresIn is in seconds.
 */
@Serializable
data class EbayTokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("expires_in") val expiresIn: Int
)
