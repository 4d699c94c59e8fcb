/*
 * Turns a user-entered server address into a canonical base URL, rejecting bad input with
 * user-facing BelriTixApiException messages; also parses JSON objects.
 */
package com.belritix.client

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI

/**
 * Yields null for malformed JSON or a non-object top level, such as an array.
 */
fun parseJsonObject(text: String): JsonObject? {
    return runCatching {
        val element = JsonParser.parseString(text)
        if (element.isJsonObject) element.asJsonObject else null
    }.getOrNull()
}

fun normalizeBelriTixServerUrl(input: String): String {
    val trimmed = input.trim()
    if (trimmed.isEmpty()) throw BelriTixApiException("请填写服务器地址")
    val withScheme = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(trimmed)) {
        trimmed
    } else {
        "https://$trimmed"
    }
    val uri = try {
        URI(withScheme)
    } catch (e: Exception) {
        throw BelriTixApiException("服务器地址格式不正确")
    }
    val scheme = uri.scheme?.lowercase() ?: throw BelriTixApiException("服务器地址格式不正确")
    if (scheme != "http" && scheme != "https") {
        throw BelriTixApiException("服务器地址必须使用 https:// 或 http://")
    }
    if (!uri.userInfo.isNullOrEmpty()) throw BelriTixApiException("服务器地址不能包含用户名或密码")
    val host = uri.host?.lowercase() ?: throw BelriTixApiException("服务器地址格式不正确")
    // Plain http is accepted only for the loopback hosts listed here.
    if (scheme == "http" && host !in setOf("localhost", "", "::1", "[::1]")) {
        throw BelriTixApiException("为保护账号安全，服务器地址必须使用 HTTPS（本机调试除外）")
    }
    var path = (uri.path ?: "").trimEnd('/')
    if (path.endsWith("/api/v1")) {
        path = path.dropLast("/api/v1".length)
    }
    // URI reports -1 when no port is given, so the port is then omitted.
    val portPart = if (uri.port > 0) ":${uri.port}" else ""
    return "$scheme://$host$portPart$path".trimEnd('/')
}
