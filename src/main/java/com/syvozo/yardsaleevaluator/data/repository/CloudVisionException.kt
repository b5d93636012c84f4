package com.syvozo.yardsaleevaluator.data.repository

/**
 * Exception thrown when Cloud Vision API calls fail.
 */
class CloudVisionException(message: String, cause: Throwable? = null) : Exception(message, cause)
