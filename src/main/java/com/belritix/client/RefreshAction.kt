/*
 * Invoking it calls the bridge's refresh and returns its JSON result.
 */
package com.belritix.client

import com.google.gson.JsonElement

internal class RefreshAction(private val bridge: BelriTixBridge) : suspend () -> JsonElement {
    override suspend fun invoke(): JsonElement = bridge.refresh()
}
