/*
 * Lists every SearchProvider as a radio row with its name and description. A tap saves the choice
 * through SettingsRepository at once and copies it into local state, so the radio moves without
 * reading storage again. The starting selection is read from the repository each time the screen
 * enters composition.
 */
package com.syvozo.yardsaleevaluator.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvozo.yardsaleevaluator.data.model.SearchProvider
import com.syvozo.yardsaleevaluator.data.repository.SettingsRepository

/**
 * Chooses the search provider that the next evaluation uses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { SettingsRepository(context) }
    // Plain remember, so returning to this screen reads the stored provider again rather than
    // keeping a stale copy.
    var selected by remember { mutableStateOf(repository.getSearchProvider()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues)) {
            // Rows follow the enum's declaration order.
            SearchProvider.entries.forEach { provider ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = provider == selected, onClick = {
                            repository.setSearchProvider(provider)
                            selected = provider
                        })
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null, so the radio takes no clicks itself; the row's selectable
                    // handles them.
                    RadioButton(selected = provider == selected, onClick = null)
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text(provider.displayName, fontWeight = FontWeight.SemiBold)
                        Text(provider.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
