/*
 * Holds the screen state for a camera-based price check and runs the analysis that follows a photo
 * or a picked gallery image. Either entry point stores the image bytes, moves appState to
 * Analyzing, and then picks a route from the saved search provider. The Gemini route takes its
 * prices from Gemini's estimates and adds eBay listing counts, watchers and URLs, narrowed by a
 * photo comparison when possible. The image-search route names the item with Cloud Vision and
 * takes every figure from one eBay search. Both routes publish a Results state and then try to
 * save to history.
 */
package com.syvozo.yardsaleevaluator.ui

import android.app.Application
import androidx.camera.view.PreviewView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.syvozo.yardsaleevaluator.camera.CameraManager
import com.syvozo.yardsaleevaluator.data.model.AnalysisResult
import com.syvozo.yardsaleevaluator.data.model.AppState
import com.syvozo.yardsaleevaluator.data.model.DetailedAnalysis
import com.syvozo.yardsaleevaluator.data.model.EbayListingItem
import com.syvozo.yardsaleevaluator.data.model.SearchProvider
import com.syvozo.yardsaleevaluator.data.remote.NetworkModule
import com.syvozo.yardsaleevaluator.data.repository.CloudVisionRepository
import com.syvozo.yardsaleevaluator.data.repository.EbayRepository
import com.syvozo.yardsaleevaluator.data.repository.GeminiRepository
import com.syvozo.yardsaleevaluator.data.repository.HistoryRepository
import com.syvozo.yardsaleevaluator.data.repository.SettingsRepository
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the camera and every repository, so they live exactly as long as this view model; onCleared
 * releases the camera.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single source of the screen phase: Idle, Capturing, Analyzing, Results or Error.
     */
    private val _appState = MutableStateFlow<AppState>(AppState.Idle)
    val appState: StateFlow<AppState> = _appState.asStateFlow()

    /**
     * Used as a re-entry guard so a new capture or picked image is ignored while one is being
     * taken or analysed.
     */
    val isCapturing: Boolean
        get() = _appState.value is AppState.Capturing || _appState.value is AppState.Analyzing

    /**
     * Last analysed image, kept so requestDetailedAnalysis can reuse it without another capture.
     */
    private val _capturedImageData = MutableStateFlow<ByteArray?>(null)
    val capturedImageData: StateFlow<ByteArray?> = _capturedImageData.asStateFlow()

    /**
     * Filled directly by the Gemini route, or on demand by requestDetailedAnalysis; reset to null
     * at the start of each new analysis.
     */
    private val _detailedAnalysis = MutableStateFlow<DetailedAnalysis?>(null)
    val detailedAnalysis: StateFlow<DetailedAnalysis?> = _detailedAnalysis.asStateFlow()

    /**
     * Tracks only the on-demand detail request, not the main pipeline, which reports through
     * appState.
     */
    private val _isAnalyzingDetails = MutableStateFlow(false)
    val isAnalyzingDetails: StateFlow<Boolean> = _isAnalyzingDetails.asStateFlow()

    private val cameraManager = CameraManager(application)
    private val geminiRepository = GeminiRepository(NetworkModule.geminiApi)
    private val ebayRepository = EbayRepository(NetworkModule.ebayApi)
    private val historyRepository = HistoryRepository(application)
    private val settingsRepository = SettingsRepository(application)
    private val cloudVisionRepository = CloudVisionRepository(NetworkModule.cloudVisionApi)

    /**
     * Camera start failures do not throw to the caller; they surface as an Error state.
     */
    fun startCamera(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        viewModelScope.launch {
            try {
                cameraManager.startCamera(lifecycleOwner, previewView)
            } catch (e: Exception) {
                _appState.value = AppState.Error("Failed to start camera: ${e.message}")
            }
        }
    }

    /**
     * Process an image picked from the gallery instead of the camera.
     * Reuses the full analysis pipeline from capturePhoto().
     */
    fun analyzePickedImage(imageData: ByteArray) {
        // Unlike capturePhoto, no Capturing state is set here; analyzeImage sets Analyzing once
        // the coroutine runs.
        if (isCapturing) return

        viewModelScope.launch {
            analyzeImage(imageData)
        }
    }

    fun capturePhoto() {
        if (isCapturing) return

        // Set before launching so a second tap, checked by isCapturing, is rejected right away.
        _appState.value = AppState.Capturing

        viewModelScope.launch {
            try {
                val imageData = cameraManager.capturePhoto()
                analyzeImage(imageData)
            } catch (e: Exception) {
                // This catch also covers exceptions thrown during analyzeImage, so those are
                // reported with the capture message too.
                _appState.value = AppState.Error("Failed to capture: ${e.message}")
            }
        }
    }

    /**
     * Does nothing until an image has been analysed, or while a previous request is still running.
     */
    fun requestDetailedAnalysis() {
        val imageData = _capturedImageData.value ?: return
        if (_isAnalyzingDetails.value) return // Already in progress

        viewModelScope.launch {
            _isAnalyzingDetails.value = true
            val result = geminiRepository.getDetailedAnalysis(imageData)
            // A failed request leaves detailedAnalysis at null rather than keeping an older value.
            _detailedAnalysis.value = result.getOrNull()
            _isAnalyzingDetails.value = false
        }
    }

    fun clearDetailedAnalysis() {
        _detailedAnalysis.value = null
    }

    /**
     * Order matters: the image and the cleared details are published before Analyzing, so
     * observers never pair a new state with the previous item's details.
     */
    private suspend fun analyzeImage(imageData: ByteArray) {
        // Store the image for later use
        _capturedImageData.value = imageData
        _detailedAnalysis.value = null
        _appState.value = AppState.Analyzing

        // Route to the active search provider
        when (settingsRepository.getSearchProvider()) {
            SearchProvider.GEMINI -> analyzeWithGemini(imageData)
            SearchProvider.SEARCH_BY_IMAGE -> {
                // Identify with Google Cloud Vision Web Detection, then search eBay
                val identifyResult = cloudVisionRepository.identifyWithWebDetection(imageData)
                // On identification failure no eBay search runs, and the error message falls back
                // to a fixed text when the exception has none.
                identifyResult.fold(
                    onSuccess = { itemName ->
                        analyzeWithEbayOnly(imageData, itemName)
                    },
                    onFailure = { error ->
                        _appState.value = AppState.Error(
                            error.message ?: "Failed to identify item"
                        )
                    }
                )
            }
        }
    }

    /**
     * Prices in the result come only from Gemini's text estimates; eBay supplies watchers, counts,
     * URLs and the match score.
     */
    private suspend fun analyzeWithGemini(imageData: ByteArray) {
        // Identify the item and get all data in one API call
        val detailedResult = geminiRepository.getDetailedAnalysis(imageData)

        detailedResult.fold(
            onSuccess = { details ->
                val itemName = details.searchQuery
                _detailedAnalysis.value = details

                // Use Gemini's resale/retail estimates directly from the analysis
                val (resaleLow, resaleHigh) = parsePriceRange(details.estimatedResaleValue)
                val (_, retailHigh) = parsePriceRange(details.estimatedRetailValue)

                val geminiLowestPrice = resaleLow
                // Prefer retailHigh when present
                val geminiHighestPrice = retailHigh ?: resaleHigh
                val geminiAveragePrice = when {
                    geminiLowestPrice != null && geminiHighestPrice != null ->
                        (geminiLowestPrice + geminiHighestPrice) / 2
                    geminiLowestPrice != null -> geminiLowestPrice
                    geminiHighestPrice != null -> geminiHighestPrice
                    else -> null
                }

                var finalWatchers = 0
                var finalItemCount = 0
                var finalLowestUrl: String? = null
                var finalHighestUrl: String? = null
                var listingsMatchScore: Int? = null

                // Search eBay using searchQuery + alternativeSearchTerms
                val searchTerms = buildList {
                    // The primary query goes first, so its listings win when later queries return
                    // the same URL.
                    add(itemName)
                    addAll(details.alternativeSearchTerms)
                }

                // Collect / dedupe listings across all queries by itemWebUrl
                val allListings = mutableListOf<EbayListingItem>()
                val seenUrls = mutableSetOf<String>()

                for (query in searchTerms) {
                    // A failed search is skipped silently; the other queries still run.
                    val ebayResult = ebayRepository.searchItems(query)
                    ebayResult.getOrNull()?.let { result ->
                        result.listings.forEach { item ->
                            val url = item.itemWebUrl
                            // A repeated URL is dropped, but listings with no URL are always kept,
                            // since they cannot be compared.
                            if (url != null && seenUrls.add(url)) {
                                allListings.add(item)
                            } else if (url == null) {
                                allListings.add(item)
                            }
                        }
                    }
                }

                if (allListings.isNotEmpty()) {
                    // All eBay listings for aggregate data
                    finalWatchers = allListings.sumOf { it.watchCount }
                    finalItemCount = allListings.size
                    // Ties on price resolve to the first listing in collection order.
                    finalLowestUrl = allListings.minByOrNull { it.price }?.itemWebUrl
                    finalHighestUrl = allListings.maxByOrNull { it.price }?.itemWebUrl

                    // Smart Filtering: compare user photo against listing photos via Gemini
                    val listingsWithImages = allListings.filter { it.imageUrl != null }
                    // Listings without an image stay in the unfiltered aggregates but can never be
                    // counted as matches.
                    if (listingsWithImages.isNotEmpty()) {
                        try {
                            val downloads = downloadImages(listingsWithImages.map { it.imageUrl!! })
                            // Only listings whose image downloaded are compared, so the match
                            // indices and the score refer to these.
                            val comparedListings = listingsWithImages.filterIndexed { i, _ -> downloads[i] != null }
                            val listingImages = downloads.filterNotNull()
                            if (listingImages.isNotEmpty()) {
                                val matchingIndices = geminiRepository.filterMatchingItems(imageData, listingImages).getOrNull()
                                if (matchingIndices != null && matchingIndices.isNotEmpty()) {
                                    // Indices outside the compared list are dropped; if all are
                                    // dropped, the unfiltered aggregates stay and matchScore stays
                                    // null.
                                    val matchingListings = matchingIndices.mapNotNull { idx ->
                                        comparedListings.getOrNull(idx)
                                    }

                                    if (matchingListings.isNotEmpty()) {
                                        // Update aggregate fields with filtered data
                                        finalWatchers = matchingListings.sumOf { it.watchCount }
                                        finalItemCount = matchingListings.size
                                        finalLowestUrl = matchingListings.minByOrNull { it.price }?.itemWebUrl
                                        finalHighestUrl = matchingListings.maxByOrNull { it.price }?.itemWebUrl

                                        // Calculate match percentage
                                        listingsMatchScore = (matchingListings.size * 100) / comparedListings.size
                                    }
                                } else if (matchingIndices != null) {
                                    // AI returned 0 matches - score is 0%
                                    listingsMatchScore = 0
                                }
                                // If matchingIndices is null, keep Gemini values + unfiltered aggregates
                            }
                        } catch (_: Exception) {
                            // Filtering failed; keep what has been gathered so far
                        }
                    }
                }

                // Build result with all aggregated data
                val analysisResult = AnalysisResult(
                    itemName = itemName,
                    averagePrice = geminiAveragePrice,
                    lowestPrice = geminiLowestPrice,
                    highestPrice = geminiHighestPrice,
                    watcherCount = finalWatchers,
                    itemCount = finalItemCount,
                    lowestPriceUrl = finalLowestUrl,
                    highestPriceUrl = finalHighestUrl,
                    matchScore = listingsMatchScore
                )

                _appState.value = AppState.Results(analysisResult)
                try {
                    // History is saved after Results is published, and a save failure is ignored
                    // so it never replaces the shown result.
                    historyRepository.saveResult(analysisResult, imageData)
                } catch (_: Exception) {}
            },
            onFailure = { error ->
                _appState.value = AppState.Error(
                    error.message ?: "Failed to identify item"
                )
            }
        )
    }

    private suspend fun analyzeWithEbayOnly(imageData: ByteArray, itemName: String) {
        // A failed search becomes null here, which still yields a result with null prices and zero
        // counts rather than an error.
        val ebayResult = ebayRepository.searchItems(itemName).getOrNull()

        var ebayLowestPrice: Double? = null
        var ebayHighestPrice: Double? = null
        var ebayAveragePrice: Double? = null
        var finalWatchers = 0
        var finalItemCount = 0
        var finalLowestUrl: String? = null
        var finalHighestUrl: String? = null

        if (ebayResult != null && ebayResult.listings.isNotEmpty()) {
            val listings = ebayResult.listings
            ebayLowestPrice = listings.minByOrNull { it.price }?.price
            ebayHighestPrice = listings.maxByOrNull { it.price }?.price
            // Plain mean of listing prices: 10, 20 and 30 give 20.
            ebayAveragePrice = listings.map { it.price }.average()

            finalWatchers = listings.sumOf { it.watchCount }
            finalItemCount = listings.size
            finalLowestUrl = listings.minByOrNull { it.price }?.itemWebUrl
            finalHighestUrl = listings.maxByOrNull { it.price }?.itemWebUrl
        }

        val analysisResult = AnalysisResult(
            itemName = itemName,
            averagePrice = ebayAveragePrice,
            lowestPrice = ebayLowestPrice,
            highestPrice = ebayHighestPrice,
            watcherCount = finalWatchers,
            itemCount = finalItemCount,
            lowestPriceUrl = finalLowestUrl,
            highestPriceUrl = finalHighestUrl,
            matchScore = null
        )

        // No match score is given on this route because no photo comparison is made.
        _appState.value = AppState.Results(analysisResult)
        try {
            historyRepository.saveResult(analysisResult, imageData)
        } catch (_: Exception) {}
    }

    /**
     * Download listing images from URLs, one after another.
     * Returns one entry per URL, null where the download failed.
     */
    private suspend fun downloadImages(urls: List<String>): List<ByteArray?> {
        // The downloads run one at a time, and the list keeps the same size and order as urls, so
        // index i of the result always belongs to urls[i].
        return withContext(Dispatchers.IO) {
            urls.map { url ->
                try {
                    // readBytes blocks while it downloads, which is why this runs on
                    // Dispatchers.IO. Any URL that fails to load gives null in its place.
                    URL(url).readBytes()
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Releases the camera when the owning screen is gone for good.
     */
    override fun onCleared() {
        super.onCleared()
        cameraManager.shutdown()
    }

    companion object {
        /**
         * Parse a price string like "$19.99", "$15-20", "$8.00-$12.00" into a low/high pair.
         * Returns (low, high) where either may be null if parsing fails.
         */
        internal fun parsePriceRange(priceString: String): Pair<Double?, Double?> {
            val numbers = Regex("[\\d,]+\\.?\\d*").findAll(priceString)
                .mapNotNull { it.value.replace(",", "").toDoubleOrNull() }
                .toList()

            return when {
                // Only the first two numbers count, in the order they appear and without sorting,
                // so "$20-15" gives (20.0, 15.0); text with no digits gives (null, null).
                numbers.size >= 2 -> numbers[0] to numbers[1]
                numbers.size == 1 -> numbers[0] to numbers[0]
                else -> null to null
            }
        }
    }
}
