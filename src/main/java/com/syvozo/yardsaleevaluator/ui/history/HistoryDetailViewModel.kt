/*
 * Keeps the state for one saved history item's detail screen: it loads the item by id, refreshes
 * its eBay price figures, and fetches a detailed analysis of its thumbnail. To refresh,
 * refreshItem reads the stored thumbnail, searches eBay by the item name, and downloads the
 * listing images. It then asks geminiRepository which images match the thumbnail, and the matching
 * listings replace the price, watcher and count figures before the entity is saved and published
 * again. Each long-running action has a Boolean flow that the UI can observe, and a second launch
 * is refused while that flag is set. refreshItem and requestDetailedAnalysis do nothing until
 * loadItem has published an item.
 */
package com.syvozo.yardsaleevaluator.ui.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvozo.yardsaleevaluator.data.local.HistoryEntity
import com.syvozo.yardsaleevaluator.data.model.DetailedAnalysis
import com.syvozo.yardsaleevaluator.data.remote.NetworkModule
import com.syvozo.yardsaleevaluator.data.repository.EbayRepository
import com.syvozo.yardsaleevaluator.data.repository.GeminiRepository
import com.syvozo.yardsaleevaluator.data.repository.HistoryRepository
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = HistoryRepository(application)
    private val geminiRepository = GeminiRepository(NetworkModule.geminiApi)
    private val ebayRepository = EbayRepository(NetworkModule.ebayApi)

    /**
     * Stays null until loadItem finishes, and also if getById returns null; refreshItem and
     * requestDetailedAnalysis return early while it is null.
     */
    private val _item = MutableStateFlow<HistoryEntity?>(null)
    val item: StateFlow<HistoryEntity?> = _item.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _detailedAnalysis = MutableStateFlow<DetailedAnalysis?>(null)
    val detailedAnalysis: StateFlow<DetailedAnalysis?> = _detailedAnalysis.asStateFlow()

    private val _isAnalyzingDetails = MutableStateFlow(false)
    val isAnalyzingDetails: StateFlow<Boolean> = _isAnalyzingDetails.asStateFlow()

    /**
     * Each call starts a new coroutine and none cancels an earlier one, so the last lookup to
     * finish decides the item.
     */
    fun loadItem(id: Long) {
        viewModelScope.launch {
            _item.value = repository.getById(id)
        }
    }

    fun refreshItem() {
        val currentItem = _item.value ?: return
        if (_isRefreshing.value) return

        viewModelScope.launch {
            // The finally block below also resets this flag when the search fails and
            // return@launch leaves the try.
            _isRefreshing.value = true
            try {
                // Load original thumbnail
                val thumbnail = currentItem.thumbnailPath?.let { repository.loadThumbnail(it) }

                // Fetch fresh eBay data
                val searchResult = ebayRepository.searchItems(currentItem.itemName).getOrNull()
                    ?: return@launch

                // These start as the unfiltered search figures and are overwritten only when the
                // match filter keeps at least one listing.
                var lowestPrice = searchResult.lowestPrice
                var highestPrice = searchResult.highestPrice
                var averagePrice = searchResult.averagePrice
                var totalWatchers = searchResult.totalWatchers
                var itemCount = searchResult.itemCount
                // Stays null unless an image comparison runs and succeeds, so a refresh without
                // one saves a null score over any earlier score.
                var matchScore: Int? = null

                // Only listings with an image can be compared against the thumbnail
                val listingsWithImages = searchResult.listings.filter { it.imageUrl != null }

                // Comparison needs both a stored thumbnail and at least one listing image;
                // otherwise the unfiltered figures are saved as they are.
                if (thumbnail != null && listingsWithImages.isNotEmpty()) {
                    try {
                        // imageUrl is non-null here because of the filter above, and
                        // downloadImages keeps one slot per URL in the same order.
                        val downloads = downloadImages(listingsWithImages.map { it.imageUrl!! })
                        // Only listings whose image downloaded are compared, so the match indices
                        // and the score refer to these.
                        val comparedListings = listingsWithImages.filterIndexed { i, _ -> downloads[i] != null }
                        val eBayImageBytes = downloads.filterNotNull()

                        if (eBayImageBytes.isNotEmpty()) {
                            // Example: five listings whose downloads come back [a, null, b, c,
                            // null] give comparedListings of listings 0, 2 and 3 and bytes [a, b,
                            // c], so a returned index 1 means listing 2.
                            val filterResult = geminiRepository.filterMatchingItems(thumbnail, eBayImageBytes)

                            filterResult.onSuccess { matchingIndices ->
                                if (matchingIndices.isNotEmpty()) {
                                    // Indices outside comparedListings are dropped.
                                    val filteredListings = matchingIndices.mapNotNull { index ->
                                        comparedListings.getOrNull(index)
                                    }

                                    if (filteredListings.isNotEmpty()) {
                                        // Example: matched prices 10, 20 and 30 give lowest 10,
                                        // highest 30 and average 20.0.
                                        val prices = filteredListings.map { it.price }
                                        lowestPrice = filteredListings.minByOrNull { it.price }?.price
                                        highestPrice = filteredListings.maxByOrNull { it.price }?.price
                                        averagePrice = prices.average()
                                        totalWatchers = filteredListings.sumOf { it.watchCount }
                                        itemCount = filteredListings.size
                                        // Share of compared listings judged a match,
                                        // truncated by integer division: 2 of 3 gives 66.
                                        matchScore = (filteredListings.size * 100 / comparedListings.size)
                                    }
                                } else {
                                    // An empty match list scores 0 but leaves the unfiltered price
                                    // figures in place. A failed comparison leaves matchScore null.
                                    matchScore = 0
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // Keep the unfiltered eBay figures if image matching fails
                    }
                }

                // Update the entity
                val updatedItem = currentItem.copy(
                    lowestPrice = lowestPrice,
                    highestPrice = highestPrice,
                    averagePrice = averagePrice,
                    watcherCount = totalWatchers,
                    itemCount = itemCount,
                    matchScore = matchScore
                )

                // The entity is stored before it is published, so the screen never shows figures
                // that were not saved.
                repository.update(updatedItem)
                _item.value = updatedItem
            } catch (_: Exception) {
                // Silently fail
            } finally {
                // Runs on success, on exceptions and on the early return alike, so refreshItem can
                // be called again afterwards.
                _isRefreshing.value = false
            }
        }
    }

    /**
     * Returns without work while no item is loaded or an analysis is already running.
     */
    fun requestDetailedAnalysis() {
        val item = _item.value ?: return
        if (_isAnalyzingDetails.value) return

        viewModelScope.launch {
            _isAnalyzingDetails.value = true

            val thumbnail = item.thumbnailPath?.let { repository.loadThumbnail(it) }
            // Without a thumbnail no analysis is requested, and any earlier detailedAnalysis is
            // left unchanged.
            if (thumbnail == null) {
                _isAnalyzingDetails.value = false
                return@launch
            }

            val analysisResult = geminiRepository.getDetailedAnalysis(thumbnail)

            // A failed result sets null, which clears any analysis shown before.
            _detailedAnalysis.value = analysisResult.getOrNull()

            _isAnalyzingDetails.value = false
        }
    }

    fun clearDetailedAnalysis() {
        // Only the analysis is cleared; the item and its refreshed figures stay as they are.
        _detailedAnalysis.value = null
    }

    /**
     * Failed downloads are kept as null placeholders, so the result lines up with urls. Blocking
     * URL reads run on the IO dispatcher.
     */
    private suspend fun downloadImages(urls: List<String>): List<ByteArray?> = withContext(Dispatchers.IO) {
        urls.map { url ->
            try {
                URL(url).readBytes()
            } catch (_: Exception) {
                null
            }
        }
    }
}
