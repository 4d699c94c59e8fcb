/*
 * Robolectric tests drive BelriTixBridge through postMessage as the page does. They run against a
 * local BelriTixApiServer on a free port with two nodes: one listening socket and one port freed
 * right after binding. Each call returns the JavaScript reply text for substring checks.
 * TunnelCore's state outlives each test, so tearDown stops it along with the server and socket.
 */
package com.belritix.client

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.os.Looper.getMainLooper
import com.belritix.server.BelriTixApiServer
import com.google.gson.JsonObject
import com.v2ray.ang.handler.TunnelCore
import com.v2ray.ang.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class BelriTixBridgeTest {
    private val openNode = ServerSocket(0)
    /**
     * The port is bound and closed at once, so nothing in the test listens there and pings to node
     * b fail.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val server = BelriTixApiServer(0, listOf("a=localhost:${openNode.localPort}", "b=localhost:$closedPort"))
    private val account = """{"server":"http://localhost:${server.port}/","email":"a@example.com","password":"pw"}"""
    /**
     * This is a var because tunnelJobs replaces the activity to check startup.
     */
    private var activity = buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() {
        TunnelCore.stop()
        server.stop()
        openNode.close()
    }

    /**
     * Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all; a
     * timeout does not fail here, the assertion that follows does.
     */
    private fun await(done: () -> Boolean) = repeat(500) {
        if (!done()) shadowOf(getMainLooper()).idle().also { Thread.sleep(10) }
    }

    /** Posts as the page does; [prompt] answers the VPN prompt. */
    private fun call(action: String, payload: String = "{}", prompt: Int? = null): String {
        val page = shadowOf(activity.webView)
        // Evaluating an empty script clears lastEvaluatedJavascript, so the wait below sees only
        // this call's reply.
        activity.webView.evaluateJavascript("", null)
        (page.getJavascriptInterface("BelriTix") as BelriTixBridge).postMessage("""{"action":"$action","payload":$payload}""")
        if (prompt != null) {
            // Waits for the gate to start its activity for result, then hands back the given
            // result code, which reaches onActivityResult.
            await { shadowOf(activity).peekNextStartedActivityForResult() != null }
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, prompt, null)
        }
        await { page.lastEvaluatedJavascript.isNotEmpty() }
        return page.lastEvaluatedJavascript
    }

    private fun String.has(expected: String) = assertTrue(this, expected in this)

    @Test
    fun serverAddressRulesAndMissingKeys() {
        for (refused in listOf("", "ftp://example.com", "http://example.com", "https://user@example.com")) {
            assertThrows(BelriTixApiException::class.java) { normalizeBelriTixServerUrl(refused) }
        }
        for (address in listOf("example.com", "https://example.com/api/v1/")) {
            assertEquals("https://example.com", normalizeBelriTixServerUrl(address))
        }
        assertEquals("", JsonObject().string("x"))
    }

    @Test
    fun accountJobs() {
        call("register", account).has(""""loggedIn":true""")
        call("refresh").has(""""email":"a@example.com"""")
        // The server keeps the first registration, so registering the same email again gives 409.
        call("register", account).has(""""status":409""")
        call("login", account.replace("pw", "no")).has(""""action":"login","error":"邮箱或密码错误","status":401""")
        // No node has been pinged yet, so the entries carry no latency key.
        call("login", account).has(""""nodes":[{"id":"1","name":"a"},{"id":"2","name":"b"}]""")
        val prefs = activity.getSharedPreferences("belritix", 0)
        val token = prefs.getString("token", "")
        call("logout").has(""""loggedIn":false""")
        // Logout removed the token, so sync refuses before any request is made.
        call("refreshAccount").has(""""error":"请先登录"""")
        // The old token is restored, but the server dropped it at logout, so /account answers 401.
        prefs.edit().putString("token", token).commit()
        call("refreshAccount").has(""""status":401""")
    }

    @Test
    fun tunnelJobs() {
        call("register", account)
        call("connect", prompt = RESULT_CANCELED).has(""""error":"未获得 VPN 授权"""")
        call("connect", prompt = RESULT_OK).has(""""running":true""")
        assertEquals(openNode.localPort, TunnelCore.port)
        call("selectNode", """{"id":"2"}""")
        // Changing vpnMode restarts the running tunnel on the newly selected node b.
        call("updateSettings", """{"vpnMode":false,"autoConnect":true}""")
        assertEquals(closedPort, TunnelCore.port)
        TunnelCore.stop()
        // The new activity is logged in with autoConnect on, so its startup runs startupConnect,
        // and the test waits until the tunnel runs.
        activity = buildActivity(MainActivity::class.java).setup().get()
        await { activity.uiState.value.isRunning }
        call("refresh").has(""""running":true,"vpnMode":false,"autoConnect":true""")
        call("selectNode", """{"id":"1"}""")
        call("refreshAccount").has(""""running":true""")
        assertEquals(openNode.localPort, TunnelCore.port)
        call("disconnect").has(""""running":false""")
        // No prompt is answered here; vpnMode was set to false earlier.
        call("connect")
        call("logout").has(""""running":false""")
        // Logout cleared the node list.
        call("connect").has(""""error":"没有可用节点"""")
    }

    @Test
    fun nodeLogAndLinkJobs() {
        call("register", account)
        // Node a's open socket gives a measured latency, and node b's closed port gives -1.
        assertTrue(Regex(""""latency":\d+},\{"id":"2","name":"b","latency":-1}""") in call("ping"))
        call("selectNode", """{"id":"9"}""").has(""""error":"节点不存在"""")
        call("selectNode", """{"id":"2"}""").has(""""selectedNode":"2"""")
        call("readLogs").has("ping 成功")
        call("openLogs")
        assertEquals("android.intent.action.CHOOSER", shadowOf(activity).nextStartedActivity.action)
        call("clearLogs")
        // Neither clearLogs nor this readLogs call adds a line before the reply.
        call("readLogs").has(""""result":[]""")
        // An empty link is not an HTTP error, so its status is 0.
        call("openExternal", """{"url":""}""").has(""""status":0""")
        call("openExternal", """{"url":"https://example.com"}""")
        assertEquals("https://example.com", shadowOf(activity).nextStartedActivity.dataString)
    }
}
