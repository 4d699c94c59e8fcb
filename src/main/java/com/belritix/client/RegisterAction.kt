/*
 * Invoking it passes the constructor's payload to the bridge's register and returns that JSON
 * result.
 */
package com.belritix.client

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class RegisterAction(
    private val bridge: BelriTixBridge,
    private val payload: JsonObject,
) : suspend () -> JsonElement {
    override suspend fun invoke(): JsonElement = bridge.register(payload)
}
