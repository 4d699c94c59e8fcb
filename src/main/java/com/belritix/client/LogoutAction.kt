/*
 * Invoking it calls the bridge's logout and returns its JSON result.
 */
package com.belritix.client

import com.google.gson.JsonElement

internal class LogoutAction(private val bridge: BelriTixBridge) : suspend () -> JsonElement {
    override suspend fun invoke(): JsonElement = bridge.logout()
}
