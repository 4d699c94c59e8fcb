/*
 * Invoking it passes the stored payload to the bridge's openExternal and returns that JSON result.
 */
package com.belritix.client

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class OpenExternalAction(
    private val bridge: BelriTixBridge,
    private val payload: JsonObject,
) : suspend () -> JsonElement {
    override suspend fun invoke(): JsonElement = bridge.openExternal(payload)
}
