/*
 * Persists the chosen search provider by its enum constant name in private "settings" preferences.
 * Reading falls back to GEMINI when nothing is stored or the stored name matches no constant.
 */
package com.syvozo.yardsaleevaluator.data.repository

import android.content.Context
import com.syvozo.yardsaleevaluator.data.model.SearchProvider

class SettingsRepository(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getSearchProvider(): SearchProvider {
        val name = prefs.getString(KEY_SEARCH_PROVIDER, null) ?: return SearchProvider.GEMINI
        return try {
            SearchProvider.valueOf(name)
        } catch (_: IllegalArgumentException) {
            SearchProvider.GEMINI
        }
    }

    fun setSearchProvider(provider: SearchProvider) {
        // apply makes the new value readable from prefs right away, while the disk write finishes
        // in the background.
        prefs.edit().putString(KEY_SEARCH_PROVIDER, provider.name).apply()
    }

    companion object {
        private const val KEY_SEARCH_PROVIDER = "search_provider"
    }
}
