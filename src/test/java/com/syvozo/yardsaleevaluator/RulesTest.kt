/*
 * Checks the repositories and MainViewModel's parsing by calling their public methods inside
 * runBlocking. The helpers gemini and vision give a repository an anonymous API object that
 * ignores its request and returns one fixed reply. Each test therefore sets the service output and
 * asserts what the repository makes of it. The eBay test builds its own API object so it can count
 * token calls. Only publicCallsAnswerFromTheStandIns goes over HTTP, through NetworkModule's
 * clients to StubServer. Results are Kotlin Result values, read with getOrThrow, isFailure or
 * exceptionOrNull.
 */
package com.syvozo.yardsaleevaluator

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvozo.yardsaleevaluator.data.model.AnalysisResult
import com.syvozo.yardsaleevaluator.data.model.EbayImage
import com.syvozo.yardsaleevaluator.data.model.EbayItemSummary
import com.syvozo.yardsaleevaluator.data.model.EbayPrice
import com.syvozo.yardsaleevaluator.data.model.EbaySearchResponse
import com.syvozo.yardsaleevaluator.data.model.EbayTokenResponse
import com.syvozo.yardsaleevaluator.data.model.GeminiCandidate
import com.syvozo.yardsaleevaluator.data.model.GeminiContentResponse
import com.syvozo.yardsaleevaluator.data.model.GeminiPartResponse
import com.syvozo.yardsaleevaluator.data.model.GeminiRequest
import com.syvozo.yardsaleevaluator.data.model.GeminiResponse
import com.syvozo.yardsaleevaluator.data.model.VisionAnnotateRequest
import com.syvozo.yardsaleevaluator.data.model.VisionAnnotateResponse
import com.syvozo.yardsaleevaluator.data.model.VisionAnnotation
import com.syvozo.yardsaleevaluator.data.model.VisionAnnotationResponse
import com.syvozo.yardsaleevaluator.data.model.VisionError
import com.syvozo.yardsaleevaluator.data.model.VisionWebDetection
import com.syvozo.yardsaleevaluator.data.model.VisionWebEntity
import com.syvozo.yardsaleevaluator.data.remote.CloudVisionApi
import com.syvozo.yardsaleevaluator.data.remote.EbayApi
import com.syvozo.yardsaleevaluator.data.remote.GeminiApi
import com.syvozo.yardsaleevaluator.data.remote.NetworkModule
import com.syvozo.yardsaleevaluator.data.repository.CloudVisionRepository
import com.syvozo.yardsaleevaluator.data.repository.EbayRepository
import com.syvozo.yardsaleevaluator.data.repository.GeminiRepository
import com.syvozo.yardsaleevaluator.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubImages
import stubs.StubServer

/** The public calls against the stand-ins, and the parsing rules the evaluations rest on. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * Its JPEG comment names the item; only the HTTP test reads it, since the anonymous API
     * objects ignore the image.
     */
    private val image = StubImages.jpeg("Sony WH-1000XM4 Headphones")

    /**
     * A null reply gives a response whose candidate list is null, which getDetailedAnalysis must
     * report as a failure; any other text becomes one candidate holding one text part.
     */
    private fun gemini(reply: String?) = GeminiRepository(object : GeminiApi {
        override suspend fun generateContent(apiKey: String, request: GeminiRequest) = GeminiResponse(
            reply?.let { listOf(GeminiCandidate(GeminiContentResponse(listOf(GeminiPartResponse(it))))) }
        )
    })

    /**
     * The given response is the only entry of responses, so the repository always reads this one.
     */
    private fun vision(response: VisionAnnotationResponse) = CloudVisionRepository(object : CloudVisionApi {
        override suspend fun annotateImages(apiKey: String, request: VisionAnnotateRequest) =
            VisionAnnotateResponse(listOf(response))
    })

    @Test
    fun publicCallsAnswerFromTheStandIns() = runBlocking {
        // StubServer must be listening before NetworkModule's clients call it; start keeps a
        // server already running, so every test may call it.
        StubServer.start()
        // StubServer answers the identify prompt with the comment's name plus a newline, so this
        // equality shows that identifyItem drops the newline.
        assertEquals("Sony WH-1000XM4 Headphones", GeminiRepository(NetworkModule.geminiApi).identifyItem(image).getOrThrow())
        // The server gives the logo as the name's first word, Sony, and the labels as the
        // remaining words reversed: Headphones at 0.95, then WH-1000XM4 at 0.90.
        assertEquals(
            "Sony Headphones WH-1000XM4",
            CloudVisionRepository(NetworkModule.cloudVisionApi).identifyWithLabels(image).getOrThrow()
        )
    }

    @Test
    fun detailedAnalysisReadsLabelledLinesAndMarksMissingOnes() = runBlocking {
        // The DESCRIPTION, RETAIL and CONDITION lines are missing, and ALT_TERMS holds an empty
        // entry between two commas.
        val analysis = gemini("SEARCH_QUERY: Roku Express\nRESALE: \$15-\$25\nALT_TERMS: roku stick, , streaming stick")
            .getDetailedAnalysis(image).getOrThrow()
        assertEquals("Roku Express", analysis.searchQuery)
        // A missing labelled line reads as "--", not null or empty.
        assertEquals("--", analysis.description)
        assertEquals("\$15-\$25", analysis.estimatedResaleValue)
        // The blank middle term is dropped and the remaining terms are trimmed.
        assertEquals(listOf("roku stick", "streaming stick"), analysis.alternativeSearchTerms)
        // A response with no candidates at all is a failure rather than an analysis full of "--".
        assertTrue(gemini(null).getDetailedAnalysis(image).isFailure)
    }

    @Test
    fun filterKeepsListingNumbersInRangeAndNoneWins() = runBlocking {
        val listings = List(3) { image }
        // Listings are numbered from 2 because image 1 is the reference photo, so with three
        // listings only 2 to 4 are valid. Here 3 gives index 1, 7 and 1 are dropped, and 2 gives
        // index 0; the results keep reply order and the word Image is ignored.
        assertEquals(listOf(1, 0), gemini("Image 3, 7, 2, 1").filterMatchingItems(image, listings).getOrThrow())
        // A "none" anywhere in the reply wins over any numbers in the same reply.
        assertEquals(emptyList<Int>(), gemini("2, none").filterMatchingItems(image, listings).getOrThrow())
    }

    @Test
    fun labelsPutTheLogoFirstThenFiveLabelsByScore() = runBlocking {
        // Sorted high to low, the scores give L1 0.9, L4 0.7, L5 0.6, L3 0.5, L0 0.2 and L6 0.1,
        // so L2, which has a null score, does not reach the top five.
        val labels = listOf(0.2f, 0.9f, null, 0.5f, 0.7f, 0.6f, 0.1f).mapIndexed { i, s -> VisionAnnotation("L$i", s) }
        val response = VisionAnnotationResponse(labelAnnotations = labels, logoAnnotations = listOf(VisionAnnotation("Nike")))
        // The logo leads the result even though it carries no score.
        assertEquals("Nike L1 L4 L5 L3 L0", vision(response).identifyWithLabels(image).getOrThrow())
        // A response with no labels, logos or entities is a failure, not an empty string.
        assertTrue(vision(VisionAnnotationResponse()).identifyWithLabels(image).isFailure)
    }

    @Test
    fun webDetectionFallsBackToEntitiesAndFailsOnErrors() = runBlocking {
        // With no best-guess label, the first entity whose description is not blank is used; the
        // blank entity is skipped.
        val entities = VisionWebDetection(webEntities = listOf(VisionWebEntity(" "), VisionWebEntity("Teapot")))
        assertEquals("Teapot", vision(VisionAnnotationResponse(webDetection = entities)).identifyWithWebDetection(image).getOrThrow())
        // A per-image error becomes a failure whose message puts a prefix before the API's own
        // message.
        val error = VisionAnnotationResponse(error = VisionError(3, "Bad image data."))
        assertEquals(
            "Vision API error: Bad image data.",
            vision(error).identifyWithWebDetection(image).exceptionOrNull()?.message
        )
    }

    @Test
    fun ebaySearchCachesTheTokenAndAggregatesPricedListings() = runBlocking {
        // Counts getAccessToken calls; the tokens are named t1, t2 and so on.
        var tokens = 0
        val items = listOf(
            EbayItemSummary(EbayPrice("20.00"), "a", EbayImage("ia"), 3),
            EbayItemSummary(EbayPrice("n/a"), "b", EbayImage("ib"), 4),
            EbayItemSummary(EbayPrice("5.50"), "c", null, null)
        )
        val repository = EbayRepository(object : EbayApi {
            override suspend fun getAccessToken(authHeader: String, grantType: String, scope: String) =
                EbayTokenResponse("t${++tokens}", 7200)
            // The search fails if any token other than the first is sent.
            override suspend fun searchItems(authHeader: String, query: String, limit: Int): EbaySearchResponse {
                assertEquals("Bearer t1", authHeader)
                return EbaySearchResponse(items)
            }
        })
        // The first search's result is thrown away; this call only fetches and caches the token
        // that the second search must reuse.
        repository.searchItems("x")
        val result = repository.searchItems("x").getOrThrow()
        assertEquals(1, tokens)
        // itemCount counts all three summaries, the unpriced one too; totalWatchers adds 3 and 4,
        // and the null count adds nothing.
        assertEquals(3, result.itemCount)
        assertEquals(7, result.totalWatchers)
        // Only listings whose price parses are kept: a at 20.00 and c at 5.50. So c is the lowest,
        // a is the highest and the average is (20.00 + 5.50) / 2 = 12.75.
        assertEquals(2, result.listings.size)
        assertEquals("c" to "a", result.lowestPriceUrl to result.highestPriceUrl)
        assertEquals(12.75, result.averagePrice!!, 0.001)
        // Image URLs come from every summary that has an image, the unpriced b included; c has no
        // image and is skipped.
        assertEquals(listOf("ia", "ib"), result.listingImageUrls)
    }

    @Test
    fun priceRangesAndTrendScores() {
        // The thousands comma is dropped, so $1,299 reads as 1299.0. A single price fills both
        // ends, and text with no price gives two nulls.
        assertEquals(8.0 to 1299.0, MainViewModel.parsePriceRange("\$8.00-\$1,299"))
        assertEquals(19.99 to 19.99, MainViewModel.parsePriceRange("\$19.99"))
        assertEquals(null to null, MainViewModel.parsePriceRange("Unknown"))
        // In these cases the fifth and sixth arguments set the trend score: 5 and 0 give 0, while
        // 90 and 2 give the top value, 1.
        assertEquals(0f, AnalysisResult("a", null, null, null, 5, 0).getTrendScore())
        assertEquals(1f, AnalysisResult("a", null, null, null, 90, 2).getTrendScore())
        // A null lowest price formats as "--", the same mark used for a missing analysis line.
        assertEquals("--", AnalysisResult("a", null, null, null, 0, 0).getFormattedLowestPrice())
    }
}
