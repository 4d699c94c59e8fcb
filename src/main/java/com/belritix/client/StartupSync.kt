package com.belritix.client

/**
 * One sync on app start.
 */
internal suspend fun BelriTixBridge.startupSync() {
    // Outcome intentionally dropped.
    sync()
}
