/*
 * A single Retrofit call to Gemini's generateContent for one fixed model, authorised by the key
 * query parameter and decoded into GeminiResponse.
 */
package com.syvozo.yardsaleevaluator.data.remote

import com.syvozo.yardsaleevaluator.data.model.GeminiRequest
import com.syvozo.yardsaleevaluator.data.model.GeminiResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface GeminiApi {
    @POST("v1beta/models/gemini-2.0-flash:generateContent")
    suspend fun generateContent(
        @Query("key") apiKey: String,
        @Body request: GeminiRequest
    ): GeminiResponse
}
