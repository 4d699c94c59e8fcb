/*
 * Error carrying a user-facing message and an optional status, defaulting to 0.
 */
package com.belritix.client

class BelriTixApiException(message: String, val status: Int = 0) : Exception(message)
