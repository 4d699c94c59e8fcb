/*
 * Invoking it calls the bridge's openLogs and returns its JSON result.
 */
package com.belritix.client

import com.google.gson.JsonElement

internal class OpenLogsAction(private val bridge: BelriTixBridge) : suspend () -> JsonElement {
    override suspend fun invoke(): JsonElement = bridge.openLogs()
}
