/*
 * Turns raw image bytes into a short text description by sending them, Base64-encoded, to the
 * Cloud Vision annotate endpoint through the injected CloudVisionApi. Each public method builds a
 * request for one image, reads only the first response entry, and reports problems as a Result
 * failure wrapping CloudVisionException instead of throwing. Label mode joins logo and label text
 * into one search string, while web mode returns a single phrase.
 */
package com.syvozo.yardsaleevaluator.data.repository

import android.util.Base64
import com.syvozo.yardsaleevaluator.data.model.VisionAnnotateRequest
import com.syvozo.yardsaleevaluator.data.model.VisionImage
import com.syvozo.yardsaleevaluator.data.model.VisionImageRequest
import com.syvozo.yardsaleevaluator.data.model.VisionFeature
import com.syvozo.yardsaleevaluator.data.remote.CloudVisionApi

/**
 * Repository for interacting with the Google Cloud Vision API.
 */
class CloudVisionRepository(
    private val cloudVisionApi: CloudVisionApi
) {

    /**
     * Builds a space-separated string of at most six terms with the logo first. For example, a
     * logo L and labels A (score 0.6) and B (score 0.9) give "L B A".
     */
    suspend fun identifyWithLabels(imageData: ByteArray): Result<String> {
        return try {
            // NO_WRAP keeps the Base64 text free of line breaks, so it fits in a single JSON
            // string field.
            val base64Image = Base64.encodeToString(imageData, Base64.NO_WRAP)
            val request = VisionAnnotateRequest(
                requests = listOf(
                    VisionImageRequest(
                        image = VisionImage(content = base64Image),
                        features = listOf(
                            VisionFeature(type = "LABEL_DETECTION", maxResults = 10),
                            VisionFeature(type = "LOGO_DETECTION", maxResults = 3)
                        )
                    )
                )
            )

            val response = cloudVisionApi.annotateImages(
                apiKey = "YOUR_CLOUD_VISION_API_KEY",
                request = request
            )

            // Only the first entry is read because the request carries exactly one image. A null
            // or empty list becomes a failure.
            val firstResponse = response.responses?.firstOrNull()
                ?: return Result.failure(CloudVisionException("No response from Cloud Vision API"))

            if (firstResponse.error != null) {
                return Result.failure(
                    CloudVisionException("Vision API error: ${firstResponse.error.message}")
                )
            }

            // Only one logo description is kept, even though up to three logos are requested.
            val logos = firstResponse.logoAnnotations
                ?.mapNotNull { it.description }
                ?.take(1) ?: emptyList()

            // Labels with no score sort as 0, so they fall to the end. Null descriptions are
            // dropped before take(5), so up to five non-null labels remain.
            val labels = firstResponse.labelAnnotations
                ?.sortedByDescending { it.score ?: 0f }
                ?.mapNotNull { it.description }
                ?.take(5) ?: emptyList()

            val searchTerms = logos + labels
            // This list is empty when both annotation lists are missing or every description in
            // them is null.
            if (searchTerms.isEmpty()) {
                return Result.failure(CloudVisionException("No labels or logos detected"))
            }

            Result.success(searchTerms.joinToString(" "))
        } catch (e: Exception) {
            // Any thrown exception, including network and parsing errors, becomes a failure that
            // keeps the original exception as its cause.
            Result.failure(CloudVisionException("Cloud Vision API error: ${e.message}", e))
        }
    }

    /**
     * Returns one phrase. It uses the first best-guess label if there is one, and otherwise the
     * first web entity whose description is not blank.
     */
    suspend fun identifyWithWebDetection(imageData: ByteArray): Result<String> {
        return try {
            val base64Image = Base64.encodeToString(imageData, Base64.NO_WRAP)
            val request = VisionAnnotateRequest(
                requests = listOf(
                    VisionImageRequest(
                        image = VisionImage(content = base64Image),
                        features = listOf(
                            VisionFeature(type = "WEB_DETECTION", maxResults = 10)
                        )
                    )
                )
            )

            val response = cloudVisionApi.annotateImages(
                apiKey = "YOUR_CLOUD_VISION_API_KEY",
                request = request
            )

            val firstResponse = response.responses?.firstOrNull()
                ?: return Result.failure(CloudVisionException("No response from Cloud Vision API"))

            if (firstResponse.error != null) {
                return Result.failure(
                    CloudVisionException("Vision API error: ${firstResponse.error.message}")
                )
            }

            val webDetection = firstResponse.webDetection

            // Prefer the first best guess label
            val bestGuess = webDetection?.bestGuessLabels?.firstOrNull()?.label
            if (bestGuess != null) {
                return Result.success(bestGuess)
            }

            // Fall back to the first web entity with a non-blank description
            val bestEntity = webDetection?.webEntities
                ?.filter { !it.description.isNullOrBlank() }
                ?.firstOrNull()?.description
            if (bestEntity != null) {
                return Result.success(bestEntity)
            }

            // Reached when webDetection is null or neither list yields any usable text.
            Result.failure(CloudVisionException("No web detection results"))
        } catch (e: Exception) {
            Result.failure(CloudVisionException("Cloud Vision API error: ${e.message}", e))
        }
    }
}
