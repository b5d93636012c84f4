/*
 * Draws the lower results panel of the screen from the current AppState: a centred one-line header
 * above two rows of three equal-width boxes. Both ItemNameHeader and PriceBoxes branch on the
 * state themselves. In the Results state, values come from the AnalysisResult's formatting
 * methods, and colors come from the private trend and match helpers. Analyzing shows gray "--"
 * placeholders flagged as loading, and every other state shows the same placeholders without the
 * flag. Clickable boxes pass a URL string to the optional onEbayClick callback, and with no
 * callback no box gets a click handler.
 */
package com.syvozo.yardsaleevaluator.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvozo.yardsaleevaluator.data.model.AnalysisResult
import com.syvozo.yardsaleevaluator.data.model.AppState
import com.syvozo.yardsaleevaluator.ui.theme.YardSaleEvaluatorTheme

/**
 * Results Section Component
 * 
 * Bottom section of the screen showing item name and price boxes.
 * 
 * Layout:
 * ┌─────────────────────────────────────────────┐
 * │            [Item Name - Centered]           │
 * │   [Low $XX.XX] [Avg $XX.XX] [High $XX.XX]  │
 * │    [Watchers]  [Listings]   [Match]        │
 * └─────────────────────────────────────────────┘
 * 
 * @param appState Current app state
 * @param onEbayClick Callback when eBay search link is clicked
 * @param modifier Modifier for the component
 */
@Composable
fun ResultsSection(
    appState: AppState,
    onEbayClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Both children get a top padding of 16dp, and the weighted Spacer takes whatever height is
    // left, so the header and boxes stay packed at the top however tall the parent is.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,  // Start from top
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Item name - with top padding
        ItemNameHeader(
            appState = appState,
            modifier = Modifier.padding(top = 16.dp)
        )
        
        // Price boxes - Two rows
        PriceBoxes(
            appState = appState,
            onEbayClick = onEbayClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
        )
        
        // Spacer to fill remaining space
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Item name header at the top
 */
@Composable
private fun ItemNameHeader(
    appState: AppState,
    modifier: Modifier = Modifier
) {
    // Picks the header text and color together. Results shows the item name in the full theme
    // color, Analyzing and the fallback case use the same color at 60% alpha, and Error is always
    // plain red whatever the theme. The else branch covers Idle and every other state not listed.
    val (text, color) = when (appState) {
        is AppState.Results -> Pair(appState.data.itemName, MaterialTheme.colorScheme.onBackground)
        is AppState.Analyzing -> Pair("Analyzing item...", MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
        is AppState.Error -> Pair("Unable to analyze", Color.Red)
        else -> Pair("Take a photo to get started", MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
    }
    
    // The horizontal padding here adds to the 20dp the parent Column already applies, so a long
    // name wraps within a narrower centred band.
    Text(
        text = text,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        color = color,
        textAlign = TextAlign.Center,
        modifier = modifier.padding(horizontal = 20.dp)
    )
}

/**
 * Two rows of price boxes:
 * Row 1: Lowest | Average | Highest
 * Row 2: Watchers | Listings | Match
 */
@Composable
private fun PriceBoxes(
    appState: AppState,
    onEbayClick: ((String) -> Unit)?,
    modifier: Modifier = Modifier
) {
    // The 12dp spacing sets the gap between the price row and the metrics row in all three state
    // branches.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),  // Gap between rows
        horizontalAlignment = Alignment.Start
    ) {
        when (appState) {
            is AppState.Results -> {
                // Every click handler below is null when onEbayClick is null. Each box then
                // receives onClick = null and nothing links out.
                val result = appState.data
                
                // Full eBay search; also the fallback for Lowest/Highest without their own URL
                val searchClick = onEbayClick?.let { callback ->
                    remember(callback, result) { { callback(result.getEbaySearchUrl()) } }
                }

                // Lowest opens its own listing URL when the result has one and otherwise falls
                // back to the general search. For example, a null lowestPriceUrl with a non-null
                // callback gives lowestClick the same lambda instance as searchClick.
                val lowestClick = onEbayClick?.let { callback ->
                    result.lowestPriceUrl?.let { url ->
                        remember(callback, url) { { callback(url) } }
                    } ?: searchClick
                }

                // Mirrors lowestClick for the highest-priced listing, with the same fallback to
                // the general search.
                val highestClick = onEbayClick?.let { callback ->
                    result.highestPriceUrl?.let { url ->
                        remember(callback, url) { { callback(url) } }
                    } ?: searchClick
                }
                
                // Calculate trend-based color for Average (cold=blue, warm=orange, hot=red)
                val avgColor = trendColor(result.getTrendScore())
                // The trend score is read twice, once for the color and once for the label. For
                // example, a score of 0.6 gives the title "Avg (Hot)" and a color a fifth of the
                // way from orange to red.
                val avgTitle = "Avg (${trendLabel(result.getTrendScore())})"
                
                // Row 1: Price boxes (green left, red right)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Lowest and Highest keep fixed green and red backgrounds. Only the Average
                    // box takes its color from the trend.
                    PriceBox(
                        title = "Lowest",
                        value = result.getFormattedLowestPrice(),
                        backgroundColor = GreenColor,
                        isLoading = false,
                        onClick = lowestClick,
                        modifier = Modifier.weight(1f)
                    )
                    // Average always links to the full search, never to a single listing.
                    PriceBox(
                        title = avgTitle,
                        value = result.getFormattedAveragePrice(),
                        backgroundColor = avgColor,
                        isLoading = false,
                        onClick = searchClick,
                        modifier = Modifier.weight(1f)
                    )
                    // The Highest box uses RedColor, which differs slightly from HotColor, the red
                    // the Average box reaches at the top of the trend scale.
                    PriceBox(
                        title = "Highest",
                        value = result.getFormattedHighestPrice(),
                        backgroundColor = RedColor,
                        isLoading = false,
                        onClick = highestClick,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                // Row 2: Metrics boxes (Match score color adapts: 0-49 red, 50-79 orange, 80+ green)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This row spaces its boxes 12dp apart against 8dp in the price row. With
                    // equal weights, each metrics box is therefore a little narrower than the
                    // price box above it.
                    PriceBox(
                        title = "Watchers",
                        value = result.getFormattedWatcherCount(),
                        backgroundColor = BlueColor,
                        isLoading = false,
                        onClick = null,  // Watchers is not a link
                        modifier = Modifier.weight(1f)
                    )
                    // Listings shares the search handler, so it is clickable exactly when Average
                    // is.
                    PriceBox(
                        title = "Listings",
                        value = result.getFormattedItemCount(),
                        backgroundColor = OrangeColor,
                        isLoading = false,
                        onClick = searchClick,
                        modifier = Modifier.weight(1f)
                    )
                    // Match color follows matchColor, so a null score gives a gray box even though
                    // the state holds results.
                    PriceBox(
                        title = "Match",
                        value = result.getFormattedMatchScore(),
                        backgroundColor = matchColor(result.matchScore),
                        isLoading = false,
                        onClick = null,  // Match is not a link
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            is AppState.Analyzing -> {
                // Row 1: Price boxes
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // In the Analyzing state no onClick is passed, so PriceBox's default applies.
                    // The Average box is titled plainly "Average" because there is no trend score
                    // yet.
                    PriceBox(
                        title = "Lowest",
                        value = "--",
                        backgroundColor = GrayColor,
                        isLoading = true,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Average",
                        value = "--",
                        backgroundColor = GrayColor,
                        isLoading = true,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Highest",
                        value = "--",
                        backgroundColor = GrayColor,
                        isLoading = true,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                // Row 2: Metrics boxes
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    PriceBox(
                        title = "Watchers",
                        value = "--",
                        backgroundColor = GrayColor,
                        isLoading = true,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Listings",
                        value = "--",
                        backgroundColor = GrayColor,
                        isLoading = true,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Match",
                        value = "--",
                        backgroundColor = GrayColor,
                        isLoading = true,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            else -> {
                // Idle/Capturing/Error states
                // Row 1: Price boxes
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The idle, capturing and error placeholders leave both isLoading and onClick
                    // at PriceBox's defaults. They differ from the Analyzing branch only in that
                    // flag.
                    PriceBox(
                        title = "Lowest",
                        value = "--",
                        backgroundColor = GrayColor,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Average",
                        value = "--",
                        backgroundColor = GrayColor,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Highest",
                        value = "--",
                        backgroundColor = GrayColor,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                // Row 2: Metrics boxes
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    PriceBox(
                        title = "Watchers",
                        value = "--",
                        backgroundColor = GrayColor,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Listings",
                        value = "--",
                        backgroundColor = GrayColor,
                        modifier = Modifier.weight(1f)
                    )
                    PriceBox(
                        title = "Match",
                        value = "--",
                        backgroundColor = GrayColor,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

// Colors
private val GreenColor = Color(0xFF4CAF50)      // Material Green - for LOW (good deal)
private val RedColor = Color(0xFFF44336)        // Material Red - for HIGH (high value items)
private val BlueColor = Color(0xFF2196F3)       // Material Blue - for Watchers
private val OrangeColor = Color(0xFFFF9800)     // Material Orange - for Listings
/**
 * GrayColor fills every placeholder box and also the Match box when the score is null.
 */
private val GrayColor = Color.Gray

// Trend color gradient for Average box: blue (cold) → orange (warm) → red (hot)
private val ColdColor = Color(0xFF42A5F5)       // Blue
/**
 * This is OrangeColor, so a trend score of exactly 0.5 makes the Average box the same color as the
 * Listings box.
 */
private val WarmColor = OrangeColor
/**
 * ColdColor, WarmColor and HotColor are the three stops trendColor blends between.
 */
private val HotColor = Color(0xFFE53935)        // Red

/**
 * Match Score color: green (80+) → orange (50-79) → red (0-49)
 */
private fun matchColor(score: Int?): Color = when {
    // Bands are checked top down, so each score falls into the first band it meets. For example,
    // 80 is green, 79 and 50 are orange, and 49 or any negative number is red.
    score == null -> GrayColor
    score >= 80 -> GreenColor
    score >= 50 -> OrangeColor
    else -> RedColor
}

/**
 * Interpolates between cold (blue) and hot (red) based on trend score (0.0-1.0).
 * Score 0.0 = cold blue, 0.5 = warm orange, 1.0 = hot red
 */
private fun trendColor(score: Float): Color {
    // The 0..1 range is split into two half-ranges, each stretched back to a 0..1 fraction for
    // lerp. For example, a score of 0.25 gives lerp(Cold, Warm, 0.5), halfway from blue to orange,
    // and 0.75 gives lerp(Warm, Hot, 0.5).
    return if (score < 0.5f) {
        // Cold (blue) to warm (orange)
        lerp(ColdColor, WarmColor, score * 2f)
    } else {
        // Warm (orange) to hot (red)
        lerp(WarmColor, HotColor, (score - 0.5f) * 2f)
    }
}

/**
 * Returns a human-readable trend label based on score
 */
private fun trendLabel(score: Float): String = when {
    // The label bands do not line up with the color stops in trendColor. For example, 0.52 is
    // labelled "Warm" but is already blending toward red, and 0.4 is "Warm" while still between
    // blue and orange.
    score < 0.15f -> "Cold"
    score < 0.35f -> "Cool"
    score < 0.55f -> "Warm"
    // Any score of 0.75 or more, including values above 1.0, is labelled "Fire".
    score < 0.75f -> "Hot"
    else -> "Fire"
}

// ========== Previews ==========

@Preview(name = "Idle", showBackground = true, showSystemUi = true, heightDp = 600, widthDp = 400)
@Composable
private fun ResultsSectionIdlePreview() {
    // The Idle state shows "Take a photo to get started" above six gray "--" boxes with no loading
    // flag.
    YardSaleEvaluatorTheme {
        ResultsSection(
            appState = AppState.Idle,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * The sample has a matchScore of 75, which falls in the 50–79 band, so its Match box renders
 * orange.
 */
@Preview(name = "Results", showBackground = true, showSystemUi = true, heightDp = 600, widthDp = 400)
@Composable
private fun ResultsSectionResultsPreview() {
    YardSaleEvaluatorTheme {
        // No onEbayClick is passed here, so every handler is null and none of the boxes in this
        // preview is clickable.
        ResultsSection(
            appState = AppState.Results(
                AnalysisResult(
                    itemName = "Roku Express Streaming Stick",
                    lowestPrice = 19.99,
                    averagePrice = 29.99,
                    highestPrice = 44.99,
                    watcherCount = 26,
                    itemCount = 48,
                    matchScore = 75
                )
            ),
            modifier = Modifier.fillMaxSize()
        )
    }
}
