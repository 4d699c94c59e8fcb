package com.belritix.client

import com.google.gson.JsonElement

/** Outcome for the ping event. Delegates to [BelriTixBridge.ping]. */
internal suspend fun BelriTixBridge.pingOutcome(): JsonElement = ping()
