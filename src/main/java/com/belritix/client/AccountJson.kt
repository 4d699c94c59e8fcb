/*
 * Gson field readers that never throw on absent or mistyped values, returning empty text, zero or
 * null instead. A separate helper swaps non-positive monthly limits for a fixed default.
 */
package com.belritix.client

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

private const val DEFAULT_MONTHLY_LIMIT_BYTES = 10_737_418_240L

/**
 * An absent key or a non-primitive value gives an empty string, and surrounding whitespace is
 * trimmed.
 */
internal fun JsonObject.string(key: String): String = get(key).textValue()?.trim().orEmpty()

internal fun JsonObject.long(key: String): Long {
    val element = get(key)
    if (element?.isJsonPrimitive == true) {
        // A primitive that fails to parse, such as "abc", throws inside asLong and falls through
        // to 0.
        runCatching { element.asLong }.getOrNull()?.let { return it }
    }
    return 0L
}

internal fun JsonElement?.textValue(): String? = (this as? JsonPrimitive)?.asString

internal fun JsonElement?.boolValue(): Boolean? = (this as? JsonPrimitive)?.let { primitive ->
    runCatching { primitive.asBoolean }.getOrNull()
}

internal fun JsonElement?.intValue(): Int? = (this as? JsonPrimitive)?.let { primitive ->
    runCatching { primitive.asInt }.getOrNull()
}

// Non-positive values fall back to the default limit.
internal fun monthlyLimitBytes(value: Long): Long = if (value > 0L) value else DEFAULT_MONTHLY_LIMIT_BYTES
