/*
 * Serves the WebView page: postMessage parses `{action, payload}`, runs the matching operation on
 * the activity's main scope and answers through `belritixReply` with either `result` or `error`
 * and `status`. Server, token, selected node and settings persist in the `belritix` preferences.
 * The account, its nodes and the latencies live only in this object, and sync refills the account
 * and nodes. Tunnel operations call TunnelCore, then suspend on activity.uiState until the change
 * shows, so the state they return already reflects it.
 */
package com.belritix.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.v2ray.ang.handler.SettingsManager
import com.v2ray.ang.handler.TunnelCore
import com.v2ray.ang.ui.main.MainActivity
import com.v2ray.ang.ui.main.MainUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Date

/** The page's `BelriTix` object; server, token, node and settings stay in [prefs]. */
class BelriTixBridge(private val activity: MainActivity) {
    /**
     * One entry of the account's `nodes` array; a port that gives no int value becomes 0 at sync.
     */
    data class NodeEntry(val id: String, val name: String, val host: String, val port: Int)

    /**
     * log and readLogs lock on the list itself, and any other access to it should do the same.
     */
    val logLines = mutableListOf<String>()
    private val prefs = activity.getSharedPreferences("belritix", Context.MODE_PRIVATE)
    private var account = JsonObject()
    private var nodes = emptyList<NodeEntry>()
    /**
     * Milliseconds by node id, with -1 for a failed connect; sync and logout leave these entries
     * as they are.
     */
    private val latencies = mutableMapOf<String, Long>()
    val loggedIn get() = pref("token").isNotEmpty()
    val autoConnect get() = prefs.getBoolean("autoConnect", false)

    init {
        /**
         * Restores the saved mode before any connect reads it; the default is VPN mode.
         */
        SettingsManager.isVpnMode = prefs.getBoolean("vpnMode", true)
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        // A message that does not parse becomes an empty request, so its empty action ends in the
        // unknown-action error.
        val request = parseJsonObject(message) ?: JsonObject()
        val action = request.string("action")
        val payload = request.get("payload") as? JsonObject ?: JsonObject()
        // JavascriptInterface calls arrive on a WebView background thread, and the main scope is
        // where evaluateJavascript must run.
        activity.scope.launch {
            val reply = JsonObject()
            reply.addProperty("action", action)
            try {
                reply.add("result", run(action, payload))
            } catch (e: Exception) {
                // Cancellation of the scope must propagate rather than reach the page as an error.
                if (e is CancellationException) throw e
                reply.addProperty("error", e.message ?: "$e")
                // API errors keep their HTTP status, and every other failure, such as an empty
                // link, reports 0.
                reply.addProperty("status", (e as? BelriTixApiException)?.status ?: 0)
            }
            // The line is logged only after run finishes, so a readLogs reply never holds its own
            // line; skipping clearLogs leaves the buffer empty after it is cleared.
            if (action != "clearLogs") log("$action ${reply.get("error")?.asString ?: "成功"}")
            activity.webView.evaluateJavascript("belritixReply($reply)", null)
        }
    }

    private suspend fun run(action: String, payload: JsonObject): JsonElement = when (action) {
        "register" -> RegisterAction(this, payload)()
        "login" -> LoginAction(this, payload)()
        "logout" -> LogoutAction(this)()
        "refresh" -> RefreshAction(this)()
        "refreshAccount" -> RefreshAccountAction(this)()
        "updateSettings" -> UpdateSettingsAction(this, payload)()
        "connect" -> connectOutcome()
        "disconnect" -> disconnectOutcome()
        "ping" -> pingOutcome()
        "selectNode" -> selectNodeOutcome(payload)
        "readLogs" -> ReadLogsAction(this)()
        "clearLogs" -> ClearLogLinesAction(this)()
        "openLogs" -> OpenLogsAction(this)()
        "openExternal" -> OpenExternalAction(this, payload)()
        else -> throw BelriTixApiException("未知操作: $action")
    }

    fun log(line: String) = synchronized(logLines) { logLines.add("${Date()} $line") }

    suspend fun register(payload: JsonObject) = authenticate("/auth/register", payload)

    suspend fun login(payload: JsonObject) = authenticate("/auth/login", payload)

    private suspend fun authenticate(path: String, payload: JsonObject): JsonElement {
        val server = normalizeBelriTixServerUrl(payload.string("server"))
        val body = JsonObject()
        for (key in listOf("email", "password")) {
            body.addProperty(key, payload.string(key).ifEmpty { throw BelriTixApiException("请填写邮箱和密码") })
        }
        val token = request(server, path, body).string("token")
        // The token is stored before sync, because sync checks loggedIn and sends this token; a
        // reply without a token stores an empty one, and sync then refuses.
        prefs.edit().putString("server", server).putString("token", token).apply()
        return sync()
    }

    suspend fun sync(): JsonElement {
        if (!loggedIn) throw BelriTixApiException("请先登录")
        account = request(pref("server"), "/account")
        // The list is replaced whole, so nodes gone from the server disappear here; entries that
        // are not objects are skipped.
        nodes = (account.get("nodes") as? JsonArray ?: JsonArray()).filterIsInstance<JsonObject>().map {
            NodeEntry(it.string("id"), it.string("name"), it.string("host"), it.get("port").intValue() ?: 0)
        }
        return state()
    }

    fun refresh() = state()

    suspend fun refreshAccount(): JsonElement {
        // Stopping first and restarting only a tunnel that was running makes the reconnect pick
        // from the fresh node list; if sync throws, the tunnel stays stopped.
        val wasRunning = stopTunnel(::isStoppedForRefresh)
        sync()
        if (wasRunning) connectInternal()
        return state()
    }

    suspend fun logout(): JsonElement {
        // The token is removed only after the server call returns; if that call throws, the user
        // stays logged in with the tunnel stopped.
        stopTunnel(::isStoppedForLogout)
        request(pref("server"), "/auth/logout", JsonObject())
        prefs.edit().remove("token").apply()
        account = JsonObject()
        nodes = emptyList()
        return state()
    }

    suspend fun updateSettings(payload: JsonObject): JsonElement {
        payload.get("autoConnect").boolValue()?.let { prefs.edit().putBoolean("autoConnect", it).apply() }
        val vpnMode = payload.get("vpnMode").boolValue()
        // Only a real change of mode restarts the tunnel, and only when it was running. Example:
        // running on node 1 with node 2 selected, setting vpnMode to false stops the tunnel and
        // connectInternal starts node 2.
        if (vpnMode != null && vpnMode != SettingsManager.isVpnMode) {
            SettingsManager.isVpnMode = vpnMode
            prefs.edit().putBoolean("vpnMode", vpnMode).apply()
            if (stopTunnel(::isStoppedForRestart)) {
                connectInternal()
                activity.uiState.first { isRunningForRestart(it) }
            }
        }
        return state()
    }

    suspend fun connect(): JsonElement {
        // A refused prompt ends here with an error and leaves the tunnel untouched.
        if (!activity.gate.ensureVpnPermission(activity)) throw BelriTixApiException("未获得 VPN 授权")
        connectInternal()
        return state()
    }

    /** Starts the selected node, else the first. */
    suspend fun connectInternal() {
        // A stored selection that is missing from the list falls back to the first node; an empty
        // list throws.
        val node = nodes.firstOrNull { it.id == pref("selectedNode") } ?: nodes.firstOrNull()
            ?: throw BelriTixApiException("没有可用节点")
        TunnelCore.start(node.host, node.port)
        activity.uiState.first(RunningStateCheck())
    }

    suspend fun disconnect(): JsonElement {
        TunnelCore.stop()
        activity.uiState.first(StoppedStateCheck())
        return state()
    }

    /** False when the tunnel was not running. */
    private suspend fun stopTunnel(isStopped: (MainUiState) -> Boolean): Boolean {
        // When the tunnel is not running this neither stops nor waits, and false tells callers not
        // to reconnect.
        if (!activity.uiState.value.isRunning) return false
        TunnelCore.stop()
        activity.uiState.first { isStopped(it) }
        return true
    }

    suspend fun ping(): JsonElement {
        measureAll(nodes).forEach { (node, latency) -> latencies[node.id] = latency }
        return state()
    }

    /** Milliseconds a TCP connect to the node takes, -1 when it fails. */
    fun pingNode(entry: NodeEntry): Long = try {
        val started = System.nanoTime()
        // The connect times out after 3000 ms, and the socket closes as soon as it connects.
        // Example: 12_400_000 ns elapsed gives 12 ms, because the division truncates.
        Socket().use { it.connect(InetSocketAddress(entry.host, entry.port), 3000) }
        (System.nanoTime() - started) / 1_000_000
    } catch (e: Exception) {
        -1
    }

    fun selectNode(payload: JsonObject): JsonElement {
        val id = payload.string("id")
        // The id is checked against the cached list, so only ids returned by the last sync are
        // accepted.
        if (nodes.none { it.id == id }) throw BelriTixApiException("节点不存在")
        prefs.edit().putString("selectedNode", id).apply()
        return state()
    }

    fun readLogs() = JsonArray().apply { synchronized(logLines) { logLines.forEach(::add) } }

    fun openLogs(): JsonElement {
        val text = readLogs().joinToString("\n") { it.asString }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(share, "分享日志"))
        return JsonObject()
    }

    fun openExternal(payload: JsonObject): JsonElement {
        val url = payload.string("url")
        if (url.isEmpty()) throw BelriTixApiException("链接为空")
        // startActivity throws when no app handles the link, and that becomes an error reply.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return JsonObject()
    }

    private fun pref(key: String) = prefs.getString(key, "")!!

    private fun state() = JsonObject().apply {
        addProperty("loggedIn", loggedIn)
        addProperty("email", account.string("email"))
        addProperty("usedBytes", account.long("usedBytes"))
        addProperty("monthlyLimitBytes", monthlyLimitBytes(account.long("monthlyLimitBytes")))
        addProperty("running", activity.uiState.value.isRunning)
        addProperty("vpnMode", SettingsManager.isVpnMode)
        addProperty("autoConnect", autoConnect)
        addProperty("selectedNode", pref("selectedNode"))
        // Gson drops an unmeasured latency.
        add("nodes", Gson().toJsonTree(nodes.map { mapOf("id" to it.id, "name" to it.name, "latency" to latencies[it.id]) }))
    }

    /** Posts [body] when one is given, else gets; an error status throws the reply's `error`. */
    private suspend fun request(server: String, path: String, body: JsonObject? = null) =
        withContext(Dispatchers.IO) {
            val connection = URL("$server/api/v1$path").openConnection() as HttpURLConnection
            // The token is sent on every call, including register and login, where it may be empty
            // or an old one.
            connection.setRequestProperty("Authorization", "Bearer ${pref("token")}")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val reply = parseJsonObject(stream?.reader()?.readText().orEmpty()) ?: JsonObject()
            // Example: a 401 whose body has `error` throws that text with status 401, which
            // postMessage copies into the reply; a body without `error` gets the generic message.
            if (status >= 400) throw BelriTixApiException(reply.string("error").ifEmpty { "请求失败" }, status)
            reply
        }
}
