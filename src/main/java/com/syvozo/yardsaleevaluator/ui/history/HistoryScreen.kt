/*
 * Lists the saved history from HistoryRepository's flow, newest first. Each row decodes its
 * thumbnail file and shows the name, the local date and time, and the average price in US dollars.
 * Tapping a row passes its id up through onItemClick. Delete and Clear All run in a
 * composition-scoped coroutine, and the list changes only when the flow re-emits after the write.
 */
package com.syvozo.yardsaleevaluator.ui.history

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvozo.yardsaleevaluator.data.repository.HistoryRepository
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Every saved evaluation, newest first; an entry opens its detail and can be deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(onItemClick: (Long) -> Unit, onBackClick: () -> Unit) {
    val context = LocalContext.current
    // One repository per time the screen enters composition, shared by the list, Delete and Clear
    // All.
    val repository = remember { HistoryRepository(context) }
    // Remembered, so recomposition keeps one collection instead of starting a new query each time.
    val historyFlow = remember { repository.getAllHistory() }
    val history by historyFlow.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Built once per composition; the pattern gives the month name, day, year and a 12-hour time
    // in the device locale.
    val dateFormat = remember { SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()) }
    // Always US dollars whatever the device locale, so an average of 20.0 shows as "$20.00".
    val priceFormat = remember { NumberFormat.getCurrencyInstance(Locale.US) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("History", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(
                        onClick = { scope.launch { repository.deleteAll() } },
                        enabled = history.isNotEmpty()
                    ) { Text("Clear All") }
                }
            )
        }
    ) { paddingValues ->
        if (history.isEmpty()) {
            Text("No evaluations yet", modifier = Modifier.padding(paddingValues).padding(20.dp))
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Keying by id keeps each row's remembered bitmap with its own entry when a delete
            // shifts the rows up.
            items(history, key = { it.id }) { entry ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onItemClick(entry.id) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decoded once per path rather than on every recomposition. decodeFile gives
                    // null for a missing or unreadable file, and the row then shows no image.
                    val bitmap = remember(entry.thumbnailPath) {
                        entry.thumbnailPath?.let { BitmapFactory.decodeFile(it) }
                    }
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
                        )
                    }
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(entry.itemName, fontWeight = FontWeight.SemiBold)
                        Text(
                            dateFormat.format(Date(entry.timestamp)),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // An entry with no average price shows "--".
                    Text(entry.averagePrice?.let { priceFormat.format(it) } ?: "--")
                    // Only the id is passed; the row leaves once the flow emits the list without
                    // it.
                    IconButton(onClick = { scope.launch { repository.delete(entry.id) } }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete ${entry.itemName}")
                    }
                }
            }
        }
    }
}
