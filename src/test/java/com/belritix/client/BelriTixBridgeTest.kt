package com.belritix.client

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Looper.getMainLooper
import com.belritix.server.BelriTixApiServer
import com.google.gson.JsonObject
import com.v2ray.ang.handler.TunnelCore
import com.v2ray.ang.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Each job through MainActivity's page bridge, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class BelriTixBridgeTest {
    private val openNode = ServerSocket(0)
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val server = BelriTixApiServer(0, listOf("open=localhost:${openNode.localPort}", "closed=localhost:$closedPort"))
    private val account = """{"server":"http://localhost:${server.port}/","email":"a@example.com","password":"secret"}"""
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        controller.destroy()
        TunnelCore.stop()
        server.stop()
        openNode.close()
    }

    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("超时")
    }

    /** Posts an action as the page does; [grant] answers the VPN prompt, which must then appear. */
    private fun call(action: String, payload: String = "{}", grant: Boolean? = null): JsonObject {
        val webView = activity.webView
        webView.evaluateJavascript("", null)
        (shadowOf(webView).getJavascriptInterface("BelriTix") as BelriTixBridge)
            .postMessage("""{"action":"$action","payload":$payload}""")
        if (grant != null) {
            var prompt: Intent? = null
            await { shadowOf(activity).nextStartedActivityForResult?.intent.also { prompt = it } != null }
            shadowOf(activity).receiveResult(prompt, if (grant) RESULT_OK else RESULT_CANCELED, null)
        }
        await { shadowOf(webView).lastEvaluatedJavascript.startsWith("belritixReply(") }
        val reply = parseJsonObject(shadowOf(webView).lastEvaluatedJavascript.removeSurrounding("belritixReply(", ")"))!!
        assertEquals(action, reply.string("action"))
        return reply
    }

    private fun result(action: String, payload: String = "{}", grant: Boolean? = null) =
        call(action, payload, grant).getAsJsonObject("result")

    @Test
    fun accountJobs() {
        val state = result("register", account)
        assertTrue(state.get("loggedIn").asBoolean)
        assertEquals(listOf("open", "closed"), state.getAsJsonArray("nodes").map { it.asJsonObject.string("name") })
        assertEquals(409, call("register", account).get("status").asInt)
        assertEquals(401, call("login", account.replace("secret", "wrong")).get("status").asInt)
        assertEquals("a@example.com", result("login", account).string("email"))
        assertEquals("a@example.com", result("refresh").string("email"))
        assertEquals("a@example.com", result("refreshAccount").string("email"))
        val token = activity.getSharedPreferences("belritix", 0).getString("token", "")
        assertFalse(result("logout").get("loggedIn").asBoolean)
        val stale = URL("http://localhost:${server.port}/api/v1/account").openConnection() as HttpURLConnection
        stale.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, stale.responseCode)
        assertEquals("请先登录", call("refreshAccount").string("error"))
    }

    @Test
    fun startSyncsAndConnects() {
        result("register", account)
        result("updateSettings", """{"vpnMode":false,"autoConnect":true}""")
        controller.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { activity.uiState.value.isRunning }
        val state = result("refresh")
        assertEquals("a@example.com", state.string("email"))
        assertFalse(state.get("vpnMode").asBoolean)
    }

    @Test
    fun tunnelJobs() {
        result("register", account)
        assertEquals("未获得 VPN 授权", call("connect", grant = false).string("error"))
        assertTrue(result("connect", grant = true).get("running").asBoolean)
        assertEquals(openNode.localPort, TunnelCore.port)
        result("selectNode", """{"id":"2"}""")
        result("updateSettings", """{"vpnMode":false}""")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(closedPort, TunnelCore.port)
        result("selectNode", """{"id":"1"}""")
        assertTrue(result("refreshAccount").get("running").asBoolean)
        assertEquals(openNode.localPort, TunnelCore.port)
        assertFalse(result("disconnect").get("running").asBoolean)
        result("connect")
        assertFalse(result("logout").get("running").asBoolean)
        assertEquals("没有可用节点", call("connect").string("error"))
    }

    @Test
    fun nodeLogAndLinkJobs() {
        result("register", account)
        val latencies = result("ping").getAsJsonArray("nodes").map { it.asJsonObject.get("latency").asLong }
        assertTrue(latencies[0] >= 0)
        assertEquals(-1L, latencies[1])
        assertEquals("节点不存在", call("selectNode", """{"id":"9"}""").string("error"))
        assertEquals("2", result("selectNode", """{"id":"2"}""").string("selectedNode"))
        assertTrue(call("readLogs").getAsJsonArray("result").any { "ping" in it.asString })
        result("openLogs")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        result("clearLogs")
        assertEquals(0, call("readLogs").getAsJsonArray("result").size())
        assertEquals(0, call("openExternal", """{"url":""}""").get("status").asInt)
        result("openExternal", """{"url":"https://example.com"}""")
        assertEquals("https://example.com", shadowOf(activity).nextStartedActivity.dataString)
    }
}
