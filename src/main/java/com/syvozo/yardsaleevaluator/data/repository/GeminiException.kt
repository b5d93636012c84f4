package com.syvozo.yardsaleevaluator.data.repository

// Custom exception class for error handling
class GeminiException(message: String, cause: Throwable? = null) : Exception(message, cause)
