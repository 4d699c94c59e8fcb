package com.belritix.client

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Outcome for the select-node event. Delegates to [BelriTixBridge.selectNode]. */
internal suspend fun BelriTixBridge.selectNodeOutcome(payload: JsonObject): JsonElement = selectNode(payload)
