/*
 * Retrofit endpoint for Cloud Vision's images:annotate, authorised by an API key sent as the key
 * query parameter; NetworkModule's JSON converter decodes the reply.
 */
package com.syvozo.yardsaleevaluator.data.remote

import com.syvozo.yardsaleevaluator.data.model.VisionAnnotateRequest
import com.syvozo.yardsaleevaluator.data.model.VisionAnnotateResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface CloudVisionApi {
    @POST("v1/images:annotate")
    suspend fun annotateImages(
        @Query("key") apiKey: String,
        @Body request: VisionAnnotateRequest
    ): VisionAnnotateResponse
}
