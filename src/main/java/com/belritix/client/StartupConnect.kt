/*
 * Startup connection delegates directly to connectInternal, adding no checks.
 */
package com.belritix.client

internal suspend fun BelriTixBridge.startupConnect() {
    connectInternal()
}
