/*
 * Invoking it calls the bridge's readLogs and returns that JSON result.
 */
package com.belritix.client

import com.google.gson.JsonElement

internal class ReadLogsAction(private val bridge: BelriTixBridge) : suspend () -> JsonElement {
    override suspend fun invoke(): JsonElement = bridge.readLogs()
}
