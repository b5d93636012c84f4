/*
 * Builds one Retrofit client per remote service, Gemini, eBay and Cloud Vision. All three share
 * one JSON converter that ignores unknown keys, so response fields the data classes leave out do
 * not fail decoding. The override is read once, when the object is first used.
 */
package com.syvozo.yardsaleevaluator.data.remote

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object NetworkModule {

    /**
     * The system property yardsale.api.url (for example http://127.0.0.1:8089/) sends all three
     * services to one server on this machine, such as the stand-ins in stubs/.
     */
    private val override: String? = System.getProperty("yardsale.api.url")

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * When the override is set it replaces every base URL, so all three services go to one server.
     * Retrofit rejects a base URL that does not end in '/', so the override must end with one too.
     */
    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(override ?: baseUrl)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    val geminiApi: GeminiApi = retrofit("https://generativelanguage.googleapis.com/")
        .create(GeminiApi::class.java)

    val ebayApi: EbayApi = retrofit("https://api.ebay.com/").create(EbayApi::class.java)

    val cloudVisionApi: CloudVisionApi = retrofit("https://vision.googleapis.com/")
        .create(CloudVisionApi::class.java)
}
