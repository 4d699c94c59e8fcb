/*
 * Clears the bridge's log lines on invocation and answers with an empty JSON object.
 */
package com.belritix.client

import com.google.gson.JsonObject

internal class ClearLogLinesAction(private val bridge: BelriTixBridge) : suspend () -> JsonObject {
    override suspend fun invoke(): JsonObject {
        // Locks the list itself, so the clear cannot interleave with other code synchronizing on
        // it.
        synchronized(bridge.logLines) {
            bridge.logLines.clear()
        }
        return JsonObject()
    }
}
