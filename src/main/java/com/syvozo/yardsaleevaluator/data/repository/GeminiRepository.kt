/*
 * Sends photos of an item for sale to the Gemini generateContent call through GeminiApi and turns
 * the model's text replies into Kotlin Result values. Each public suspend method base64-encodes
 * the image bytes and builds a GeminiRequest with one text instruction part followed by image
 * parts. It reads only the first text part of the first candidate, and any Exception raised along
 * the way comes back as a Result.failure wrapping a GeminiException. identifyItem returns one
 * search query, and getDetailedAnalysis parses labelled lines into DetailedAnalysis through
 * findField. filterMatchingItems maps the image numbers the model picks back to 0-based listing
 * indices.
 */
package com.syvozo.yardsaleevaluator.data.repository

import android.util.Base64
import com.syvozo.yardsaleevaluator.data.model.DetailedAnalysis
import com.syvozo.yardsaleevaluator.data.model.GeminiContentRequest
import com.syvozo.yardsaleevaluator.data.model.GeminiGenerationConfig
import com.syvozo.yardsaleevaluator.data.model.GeminiInlineData
import com.syvozo.yardsaleevaluator.data.model.GeminiPartRequest
import com.syvozo.yardsaleevaluator.data.model.GeminiRequest
import com.syvozo.yardsaleevaluator.data.remote.GeminiApi

class GeminiRepository(private val geminiApi: GeminiApi) {

    suspend fun identifyItem(imageData: ByteArray): Result<String> {
        return try {
            // NO_WRAP keeps the encoded image on a single line with no inserted line breaks, so it
            // can sit as one string value in the request body.
            val base64Image = Base64.encodeToString(imageData, Base64.NO_WRAP)

            // The low temperature and 100-token cap keep the reply short and close to repeatable,
            // which suits a one-line search query.
            val request = GeminiRequest(
                contents = listOf(
                    GeminiContentRequest(
                        parts = listOf(
                            GeminiPartRequest(text = "Identify this item for sale. Provide a concise product name suitable for an eBay search query. Only respond with the search query, nothing else."),
                            GeminiPartRequest(
                                inlineData = GeminiInlineData(
                                    mimeType = "image/jpeg",
                                    data = base64Image
                                )
                            )
                        )
                    )
                ),
                generationConfig = GeminiGenerationConfig(
                    temperature = 0.1,
                    maxOutputTokens = 100
                )
            )

            val response = geminiApi.generateContent(API_KEY, request)
            // Each safe call turns a missing level into null, and that null leads to the failure
            // below. Any further candidates or parts are ignored.
            val text = response.candidates?.firstOrNull()
                ?.content?.parts?.firstOrNull()
                ?.text

            if (text != null) {
                // Trimming drops surrounding whitespace and trailing newlines the model may add
                // around the query.
                Result.success(text.trim())
            } else {
                Result.failure(GeminiException("No item identification in response"))
            }
        } catch (e: Exception) {
            // The original exception is kept as the cause so callers can inspect it.
            Result.failure(GeminiException("Gemini API error: ${e.message}", e))
        }
    }

    suspend fun getDetailedAnalysis(imageData: ByteArray): Result<DetailedAnalysis> {
        return try {
            val base64Image = Base64.encodeToString(imageData, Base64.NO_WRAP)

            val request = GeminiRequest(
                contents = listOf(
                    GeminiContentRequest(
                        parts = listOf(
                            GeminiPartRequest(text = "Analyze this item for sale in detail. Respond in exactly this format with no markdown:\nSEARCH_QUERY: A concise product name suitable for an eBay search query (e.g. \"Sony WH-1000XM4 Headphones\").\nDESCRIPTION: A detailed 1-2 sentence description of the product including brand, model, and key features.\nRETAIL: The estimated retail price range when new (e.g. \"\$30-\$50\").\nRESALE: The estimated current resale/used value range (e.g. \"\$15-\$25\").\nCONDITION: A brief assessment of the item's condition based on what you see (e.g. \"Good - minor wear visible\").\nALT_TERMS: 3-4 alternative search terms for finding this item online, separated by commas."),
                            GeminiPartRequest(
                                inlineData = GeminiInlineData(
                                    mimeType = "image/jpeg",
                                    data = base64Image
                                )
                            )
                        )
                    )
                ),
                generationConfig = GeminiGenerationConfig(
                    temperature = 0.3,
                    maxOutputTokens = 500
                )
            )

            val response = geminiApi.generateContent(API_KEY, request)
            val text = response.candidates?.firstOrNull()
                ?.content?.parts?.firstOrNull()
                ?.text

            if (text != null) {
                // Each field is looked up on its own, so the order of lines in the reply does not
                // matter, and a missing label yields "--".
                val lines = text.trim().lines()
                // If ALT_TERMS is missing, "--".split(",") gives ["--"], so alternativeSearchTerms
                // holds that single entry rather than being empty.
                Result.success(
                    DetailedAnalysis(
                        searchQuery = lines.findField("SEARCH_QUERY:"),
                        description = lines.findField("DESCRIPTION:"),
                        estimatedRetailValue = lines.findField("RETAIL:"),
                        estimatedResaleValue = lines.findField("RESALE:"),
                        condition = lines.findField("CONDITION:"),
                        alternativeSearchTerms = lines.findField("ALT_TERMS:").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    )
                )
            } else {
                Result.failure(GeminiException("No detailed analysis in response"))
            }
        } catch (e: Exception) {
            Result.failure(GeminiException("Gemini detailed analysis error: ${e.message}", e))
        }
    }

    /**
     * Matching is case-sensitive and the line must begin with the label. For example, "RETAIL:
     * $30-$50" yields "$30-$50", and if a label appears twice, the first line wins.
     */
    private fun List<String>.findField(prefix: String): String {
        return find { it.startsWith(prefix) }
            ?.removePrefix(prefix)
            ?.trim()
            ?: "--"
    }

    /**
     * With an empty listingImages, the valid range 2..1 is empty, so every number is dropped and
     * the result is an empty list.
     */
    suspend fun filterMatchingItems(
        userImage: ByteArray,
        listingImages: List<ByteArray>
    ): Result<List<Int>> {
        return try {
            val parts = mutableListOf<GeminiPartRequest>()

            // The numbering in this prompt depends on the add order below: the user photo becomes
            // image 1, and the listing at index i becomes image i + 2.
            parts.add(GeminiPartRequest(text = "I have a photo of an item (Image 1). " +
                "Images 2 through ${listingImages.size + 1} are from eBay listings. " +
                "For each listing image, determine if it shows the SAME TYPE of product " +
                "as my item (not accessories, cases, or related but different products). " +
                "Respond with ONLY a comma-separated list of the image numbers (2-${listingImages.size + 1}) " +
                "that match. If none match, respond with \"NONE\"."))

            val base64User = Base64.encodeToString(userImage, Base64.NO_WRAP)
            parts.add(GeminiPartRequest(inlineData = GeminiInlineData(
                mimeType = "image/jpeg", data = base64User
            )))

            for (img in listingImages) {
                val base64 = Base64.encodeToString(img, Base64.NO_WRAP)
                parts.add(GeminiPartRequest(inlineData = GeminiInlineData(
                    mimeType = "image/jpeg", data = base64
                )))
            }

            val request = GeminiRequest(
                contents = listOf(GeminiContentRequest(parts = parts)),
                generationConfig = GeminiGenerationConfig(
                    temperature = 0.1, maxOutputTokens = 100
                )
            )

            val response = geminiApi.generateContent(API_KEY, request)
            // The elvis operator returns from the whole function with a failure when no text part
            // exists.
            val text = response.candidates?.firstOrNull()
                ?.content?.parts?.firstOrNull()?.text
                ?: return Result.failure(GeminiException("No filter result in response"))

            // Any reply containing "none" in any case, even one that also lists numbers, produces
            // an empty list.
            if (text.trim().uppercase().contains("NONE")) {
                Result.success(emptyList())
            } else {
                // With 3 listings, the reply "2, 4, Image 5" keeps only digits to give 2, 4 and 5.
                // The range 2..4 drops 5, and the remaining numbers map to [0, 2]. A token such as
                // "2-4" collapses to 24 and is dropped as out of range.
                val indices = text.trim()
                    .split(",")
                    .mapNotNull { it.trim().filter { c -> c.isDigit() }.toIntOrNull() }
                    .filter { it in 2..(listingImages.size + 1) }
                    .map { it - 2 } // Convert to 0-based listing indices
                // The model's order and any repeated numbers are kept as they appear in the reply.
                Result.success(indices)
            }
        } catch (e: Exception) {
            Result.failure(GeminiException("Gemini filter error: ${e.message}", e))
        }
    }

    companion object {
        /**
         * Passed as the first argument to every generateContent call in this class.
         */
        private const val API_KEY = "YOUR_GEMINI_API_KEY"
    }

}
