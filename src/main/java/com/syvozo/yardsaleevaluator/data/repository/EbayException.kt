package com.syvozo.yardsaleevaluator.data.repository

/**
 * Exception thrown when eBay API calls fail.
 */
class EbayException(message: String, cause: Throwable? = null) : Exception(message, cause)
