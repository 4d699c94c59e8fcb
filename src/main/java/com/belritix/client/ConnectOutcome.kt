package com.belritix.client

import com.google.gson.JsonElement

/**
 * Outcome for the connect event. Delegates to [BelriTixBridge.connect].
 */
internal suspend fun BelriTixBridge.connectOutcome(): JsonElement = connect()
