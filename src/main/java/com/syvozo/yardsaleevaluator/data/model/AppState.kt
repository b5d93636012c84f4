/*
 * Sealed set of app states. Results carries an AnalysisResult, Error carries a message, and the
 * others carry no data.
 */
package com.syvozo.yardsaleevaluator.data.model

// --- State Machine ---
sealed class AppState {
    data object Idle : AppState()
    data object Capturing : AppState()

    data class Results(val data: AnalysisResult) : AppState()

    data class Error(val message: String) : AppState()

    data object Analyzing : AppState()
}
