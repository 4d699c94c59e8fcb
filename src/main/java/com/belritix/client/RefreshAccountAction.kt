/*
 * Invoking it calls the bridge's refreshAccount and returns the JSON result unchanged.
 */
package com.belritix.client

import com.google.gson.JsonElement

internal class RefreshAccountAction(private val bridge: BelriTixBridge) : suspend () -> JsonElement {
    override suspend fun invoke(): JsonElement = bridge.refreshAccount()
}
