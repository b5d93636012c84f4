/*
 * Retrofit calls to eBay: a form-encoded client-credentials token request and a Browse item
 * search. The caller passes the whole Authorization header value to both.
 */
package com.syvozo.yardsaleevaluator.data.remote

import com.syvozo.yardsaleevaluator.data.model.EbaySearchResponse
import com.syvozo.yardsaleevaluator.data.model.EbayTokenResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface EbayApi {
    /**
     * The grant type and scope defaults are sent as form fields unless overridden.
     */
    @FormUrlEncoded
    @POST("identity/v1/oauth2/token")
    suspend fun getAccessToken(
        @Header("Authorization") authHeader: String,
        @Field("grant_type") grantType: String = "client_credentials",
        @Field("scope") scope: String = "https://api.ebay.com/oauth/api_scope"
    ): EbayTokenResponse

    /**
     * limit defaults to 20, so a search returns at most 20 listings unless a caller asks for more.
     */
    @GET("buy/browse/v1/item_summary/search")
    suspend fun searchItems(
        @Header("Authorization") authHeader: String,
        @Query("q") query: String,
        @Query("limit") limit: Int = 20
    ): EbaySearchResponse
}
