package com.belritix.client

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BelriTixAccountTest {
    @Test
    fun serverAddressRulesAndMissingKeys() {
        for (refused in listOf("", "ftp://example.com", "http://example.com", "https://user@example.com")) {
            assertThrows(BelriTixApiException::class.java) { normalizeBelriTixServerUrl(refused) }
        }
        assertEquals("https://example.com", normalizeBelriTixServerUrl("example.com"))
        assertEquals("https://example.com", normalizeBelriTixServerUrl("https://example.com/"))
        assertEquals("https://example.com", normalizeBelriTixServerUrl("https://example.com/api/v1/"))
        assertEquals("http://localhost:8080", normalizeBelriTixServerUrl("http://localhost:8080/"))
        assertEquals("", JsonObject().string("x"))
    }
}
