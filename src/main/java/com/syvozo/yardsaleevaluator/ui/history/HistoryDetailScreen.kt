/*
 * Shows one saved evaluation in full: the screen asks the view model to load the item by id, then
 * collects four state flows (item, refresh state, detailed analysis and analysis progress) and
 * redraws whenever any of them changes. While the item is null the scaffold body stays empty; once
 * it arrives the body shows the thumbnail, name, evaluation date and two rows of price boxes. The
 * top-bar actions start a refresh or a detailed analysis, and a bottom sheet appears while that
 * analysis runs or after it returns. The average box's color and label both come from watchers per
 * listing, and each box in the first row opens an eBay search for the item name.
 */
package com.syvozo.yardsaleevaluator.ui.history

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syvozo.yardsaleevaluator.ui.components.PriceBox
import com.syvozo.yardsaleevaluator.ui.util.DetailedAnalysisSheet
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val GreenColor = Color(0xFF4CAF50)
private val RedColor = Color(0xFFF44336)
private val BlueColor = Color(0xFF2196F3)
private val OrangeColor = Color(0xFFFF9800)

// Trend colors - cold to hot spectrum
private val ColdColor = Color(0xFF42A5F5)    // Cool blue
private val WarmColor = OrangeColor          // Warm orange
private val HotColor = Color(0xFFE53935)     // Red-ish hot

/**
 * Trend color scale based on watchers per listing.
 * Fewer listings = hotter, more listings = colder
 */
private fun trendColor(watcherCount: Int, itemCount: Int): Color {
    // With no listings the ratio is undefined, so this guard keeps the division off zero and
    // returns the coldest end of the scale.
    if (itemCount == 0) return ColdColor

    // The ratio is watchers per listing divided by 15 and clamped to 0..1. For example, 30
    // watchers over 4 listings gives 7.5 / 15 = 0.5, and any ratio of 15 or more watchers per
    // listing saturates at 1.
    val normalized = (watcherCount.toFloat() / itemCount / 15f).coerceIn(0f, 1f)

    // The scale is split into two halves, each stretched back to 0..1 for lerp. At 0.25 the color
    // is halfway from cold to warm, at exactly 0.5 it is pure warm, and at 0.75 it is halfway from
    // warm to hot.
    return if (normalized < 0.5f) {
        lerp(ColdColor, WarmColor, normalized * 2f)
    } else {
        lerp(WarmColor, HotColor, (normalized - 0.5f) * 2f)
    }
}

/**
 * Scores of 80 and above are green, 50 to 79 orange and below 50 red; a missing score is gray. For
 * example, 65 maps to orange.
 */
private fun matchColor(score: Int?): Color = when {
    score == null -> Color.Gray
    score >= 80 -> GreenColor
    score >= 50 -> OrangeColor
    else -> RedColor
}

/**
 * Trend label based on watchers per listing
 */
private fun trendLabel(watcherCount: Int, itemCount: Int): String {
    if (itemCount == 0) return "Cold"

    // The same normalization as trendColor, so the label and the color always describe the same
    // ratio.
    val normalized = (watcherCount.toFloat() / itemCount / 15f).coerceIn(0f, 1f)

    // The bands are checked from lowest upward, so the first match wins. For example, 0.5 falls
    // under 0.55 and reads "Warm", and 0.8 falls through to "Fire". These bands do not line up
    // with the color's 0.5 split.
    return when {
        normalized < 0.15f -> "Cold"
        normalized < 0.35f -> "Cool"
        normalized < 0.55f -> "Warm"
        normalized < 0.75f -> "Hot"
        else -> "Fire"
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryDetailScreen(
    itemId: Long,
    onBackClick: () -> Unit,
    viewModel: HistoryDetailViewModel = viewModel()
) {
    // Load item when screen appears
    LaunchedEffect(itemId) {
        // Keyed on itemId, so the load runs again, and any earlier run is cancelled, only when the
        // id changes and not on every recomposition.
        viewModel.loadItem(itemId)
    }

    val item by viewModel.item.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val detailedAnalysis by viewModel.detailedAnalysis.collectAsState()
    val isAnalyzingDetails by viewModel.isAnalyzingDetails.collectAsState()

    // The sheet stays visible while analysis is running or a result is held. It hides only when
    // both are cleared, which is what the sheet's dismiss callback triggers.
    val showDetailedSheet = detailedAnalysis != null || isAnalyzingDetails

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "History",
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    // Detailed Analysis button
                    IconButton(
                        onClick = { viewModel.requestDetailedAnalysis() },
                        enabled = item != null && !isAnalyzingDetails && !isRefreshing
                    ) {
                        // This action is enabled only when an item is loaded and neither analysis
                        // nor refresh is in progress, so the two operations cannot be started
                        // together.
                        Icon(
                            imageVector = Icons.Default.Analytics,
                            contentDescription = "Detailed Analysis"
                        )
                    }

                    // Refresh button
                    IconButton(
                        onClick = { viewModel.refreshItem() },
                        enabled = !isRefreshing && item != null
                    ) {
                        // While refreshing, a small spinner replaces the refresh icon. The button
                        // is disabled for the same period, so taps during the refresh do nothing.
                        if (isRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Refresh"
                            )
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        val currentItem = item

        // Everything inside the scaffold body depends on the loaded item; until it arrives, only
        // the top bar is drawn.
        if (currentItem != null) {
            val context = LocalContext.current
            // Both formatters are remembered so they are built once rather than on every
            // recomposition. The date follows the device locale, for example "Mar 4, 2024 3:07
            // PM".
            val dateFormat = remember { SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()) }
            // Currency is fixed to the US locale, so prices render in dollars whatever the device
            // locale is; 12.5 becomes "$12.50".
            val priceFormat = remember { NumberFormat.getCurrencyInstance(Locale.US) }

            // eBay search URL
            val encodedQuery = Uri.encode(currentItem.itemName)
            // The item name is percent-encoded before it goes into the query, so "Desk Lamp"
            // becomes "Desk%20Lamp".
            val ebaySearchUrl = "https://www.ebay.com/sch/i.html?_nkw=$encodedQuery"
            // Remembering the click lambda, keyed on context and URL, keeps the same instance
            // across recompositions and replaces it only when the item name, and so the URL,
            // changes.
            val onEbayClick = remember(context, ebaySearchUrl) {
                {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ebaySearchUrl))
                    context.startActivity(intent)
                }
            }

            // Calculate colors and labels
            val avgColor = trendColor(currentItem.watcherCount, currentItem.itemCount)
            val avgLabel = trendLabel(currentItem.watcherCount, currentItem.itemCount)
            // Combines the trend label into the box title, for example "Avg (Hot)".
            val avgTitle = "Avg ($avgLabel)"

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Thumbnail - load from local file
                val thumbnailPath = currentItem.thumbnailPath
                if (thumbnailPath != null) {
                    // Decoding is cached per path. A missing file yields null, and the image and
                    // its spacer are then skipped entirely.
                    val bitmap = remember(thumbnailPath) {
                        val file = File(thumbnailPath)
                        if (file.exists()) {
                            BitmapFactory.decodeFile(thumbnailPath)
                        } else null
                    }

                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = currentItem.itemName,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(4f / 3f)
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop
                        )
                        // This spacer sits inside the bitmap check, so no gap is left above the
                        // name when there is no thumbnail.
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }

                // Item name
                Text(
                    text = currentItem.itemName,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(4.dp))

                // Date evaluated
                Text(
                    text = dateFormat.format(Date(currentItem.timestamp)),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Price row 1: Lowest, Average (trend), Highest
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each price is nullable; a missing value shows "--" instead of a formatted
                    // amount. All three first-row boxes share the same eBay click handler.
                    PriceBox(
                        title = "Lowest",
                        value = currentItem.lowestPrice?.let { priceFormat.format(it) } ?: "--",
                        backgroundColor = GreenColor,
                        onClick = onEbayClick,
                        modifier = Modifier.weight(1f)
                    )
                    // The average box is the only one whose color varies, taken from the
                    // watcher-per-listing scale computed above.
                    PriceBox(
                        title = avgTitle,
                        value = currentItem.averagePrice?.let { priceFormat.format(it) } ?: "--",
                        backgroundColor = avgColor,
                        onClick = onEbayClick,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Highest",
                        value = currentItem.highestPrice?.let { priceFormat.format(it) } ?: "--",
                        backgroundColor = RedColor,
                        onClick = onEbayClick,
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Price row 2: Watchers, Listings, Match Score
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The second-row boxes pass no click handler, so only the price row opens the
                    // search. This row uses 12.dp spacing, while the first uses 8.dp.
                    PriceBox(
                        title = "Watchers",
                        value = "${currentItem.watcherCount}",
                        backgroundColor = BlueColor,  // Blue for watchers
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Listings",
                        value = "${currentItem.itemCount}",
                        backgroundColor = OrangeColor,
                        modifier = Modifier.weight(1f)
                    )
                    // A present score is shown as a percentage, for example 72 becomes "72%" on
                    // orange. A null score shows "--" on gray.
                    PriceBox(
                        title = "Match",
                        value = currentItem.matchScore?.let { "$it%" } ?: "--",
                        backgroundColor = matchColor(currentItem.matchScore),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }

    // Detailed Analysis Bottom Sheet
    if (showDetailedSheet) {
        // The sheet is drawn outside the Scaffold, so it overlays the whole screen. Dismissing it
        // clears the analysis, which also turns showDetailedSheet false on the next recomposition.
        DetailedAnalysisSheet(
            analysis = detailedAnalysis,
            isAnalyzing = isAnalyzingDetails,
            onDismiss = { viewModel.clearDetailedAnalysis() }
        )
    }
}
