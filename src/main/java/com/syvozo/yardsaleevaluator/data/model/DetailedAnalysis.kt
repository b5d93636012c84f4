package com.syvozo.yardsaleevaluator.data.model

/**
 * Retail and resale values are kept as text, not parsed numbers.
 */
data class DetailedAnalysis(
    val searchQuery: String, // The primary search term
    val description: String, // The more detailed description
    val estimatedRetailValue: String, // Retail value
    val estimatedResaleValue: String, // Resale value
    val condition: String,
    val alternativeSearchTerms: List<String>
)
