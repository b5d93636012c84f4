/*
 * Shows a DetailedAnalysis in a modal bottom sheet: the title always, then either a centred
 * spinner or six labelled fields in a scrolling column. The sheet keeps no state of its own.
 * Swiping it away, tapping outside it or pressing back all go to onDismiss, and the caller decides
 * whether it stays shown.
 */
package com.syvozo.yardsaleevaluator.ui.util

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvozo.yardsaleevaluator.data.model.DetailedAnalysis

/**
 * Bottom sheet with every field of a detailed analysis; a spinner shows while it is being made.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailedAnalysisSheet(
    analysis: DetailedAnalysis?,
    isAnalyzing: Boolean,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Detailed Analysis", style = MaterialTheme.typography.titleLarge)
            // The spinner wins whenever isAnalyzing is true, even if an earlier analysis is still
            // passed in, so stale fields never show during a new run.
            if (isAnalyzing || analysis == null) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(24.dp).align(Alignment.CenterHorizontally)
                )
            } else {
                Field("Search Query", analysis.searchQuery)
                Field("Description", analysis.description)
                Field("Retail Value", analysis.estimatedRetailValue)
                Field("Resale Value", analysis.estimatedResaleValue)
                Field("Condition", analysis.condition)
                // The terms are joined with ", "; an empty list leaves the label over an empty
                // line.
                Field("Alternative Terms", analysis.alternativeSearchTerms.joinToString(", "))
            }
        }
    }
}

/**
 * Emits a label and its value as two Texts straight into the caller's Column; the label's top
 * padding separates one pair from the next.
 */
@Composable
private fun Field(label: String, value: String) {
    Text(label, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
    Text(value)
}
