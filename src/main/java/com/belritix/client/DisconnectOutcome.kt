package com.belritix.client

import com.google.gson.JsonElement

/** Outcome for the disconnect event. Delegates to [BelriTixBridge.disconnect]. */
internal suspend fun BelriTixBridge.disconnectOutcome(): JsonElement = disconnect()
