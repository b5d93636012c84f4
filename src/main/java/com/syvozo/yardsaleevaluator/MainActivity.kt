/*
 * Hosts every screen in one Compose tree, picked by a saved screen string plus an optional history
 * id rather than a navigation library. Both values use rememberSaveable, so the current screen
 * survives rotation and process recreation. Back first closes an open history detail and then
 * returns to the main screen. On the main screen the handler is off, so back leaves the activity.
 */
package com.syvozo.yardsaleevaluator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.syvozo.yardsaleevaluator.ui.MainScreen
import com.syvozo.yardsaleevaluator.ui.history.HistoryDetailScreen
import com.syvozo.yardsaleevaluator.ui.history.HistoryScreen
import com.syvozo.yardsaleevaluator.ui.settings.SettingsScreen
import com.syvozo.yardsaleevaluator.ui.theme.YardSaleEvaluatorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            YardSaleEvaluatorTheme {
                // "main", "history", "settings", or a history entry's detail when historyItemId is set.
                var screen by rememberSaveable { mutableStateOf("main") }
                var historyItemId by rememberSaveable { mutableStateOf<Long?>(null) }

                // Disabled on "main" so the system's own back handling, finishing the activity,
                // takes over there.
                BackHandler(enabled = screen != "main") {
                    if (historyItemId != null) historyItemId = null else screen = "main"
                }

                // Copied into a local val so the when branch below can smart-cast it to non-null
                // Long.
                val itemId = historyItemId
                when {
                    // This branch must stay before the plain "history" branch: both need screen ==
                    // "history", and the first match wins.
                    screen == "history" && itemId != null ->
                        HistoryDetailScreen(itemId = itemId, onBackClick = { historyItemId = null })
                    screen == "history" -> HistoryScreen(
                        onItemClick = { historyItemId = it },
                        onBackClick = { screen = "main" }
                    )
                    screen == "settings" -> SettingsScreen(onBackClick = { screen = "main" })
                    else -> MainScreen(
                        onHistoryClick = { screen = "history" },
                        onSettingsClick = { screen = "settings" }
                    )
                }
            }
        }
    }
}
