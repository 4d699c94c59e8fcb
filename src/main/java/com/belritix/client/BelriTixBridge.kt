package com.belritix.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The page's `BelriTix` object: runs each posted action against the BelriTix API and the tunnel,
 * and answers with `belritixReply({action, result})` or `belritixReply({action, error, status})`.
 */
class BelriTixBridge(private val activity: MainActivity) {
    data class NodeEntry(val id: String, val name: String, val host: String, val port: Int)

    /** Guarded by itself. */
    val logLines = mutableListOf<String>()

    // Server, token, selected node and settings outlive the activity; account and nodes are fetched.
    private val prefs = activity.getSharedPreferences("belritix", Context.MODE_PRIVATE)
    private var account: JsonObject? = null
    private var nodes = emptyList<NodeEntry>()
    private val latencies = mutableMapOf<String, Long>()

    val loggedIn: Boolean get() = token().isNotEmpty()
    val autoConnect: Boolean get() = prefs.getBoolean(KEY_AUTO_CONNECT, false)

    init {
        SettingsManager.isVpnMode = prefs.getBoolean(KEY_VPN_MODE, true)
    }

    /** Takes `{"action": ..., "payload": {...}}` from the page. */
    @JavascriptInterface
    fun postMessage(message: String) {
        val request = parseJsonObject(message) ?: JsonObject()
        val action = request.string("action")
        val payload = request.get("payload") as? JsonObject ?: JsonObject()
        activity.scope.launch {
            val reply = JsonObject().apply { addProperty("action", action) }
            try {
                reply.add("result", run(action, payload))
                if (action != "clearLogs") log("$action 成功")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reply.addProperty("error", e.message ?: e.toString())
                reply.addProperty("status", (e as? BelriTixApiException)?.status ?: 0)
                log("$action 失败: ${e.message}")
            }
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

    internal fun log(line: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        synchronized(logLines) { logLines.add("$time $line") }
    }

    suspend fun register(payload: JsonObject): JsonElement = authenticate("/auth/register", payload)

    suspend fun login(payload: JsonObject): JsonElement = authenticate("/auth/login", payload)

    private suspend fun authenticate(path: String, payload: JsonObject): JsonElement {
        val server = normalizeBelriTixServerUrl(payload.string("server"))
        val body = JsonObject()
        for (key in listOf("email", "password")) {
            if (payload.string(key).isEmpty()) throw BelriTixApiException("请填写邮箱和密码")
            body.addProperty(key, payload.string(key))
        }
        val token = request(server, "POST", path, body).string("token")
        prefs.edit().putString(KEY_SERVER, server).putString(KEY_TOKEN, token).apply()
        return sync()
    }

    /** Fetches the account and its nodes. */
    suspend fun sync(): JsonElement {
        if (!loggedIn) throw BelriTixApiException("请先登录")
        val result = request(prefs.getString(KEY_SERVER, "").orEmpty(), "GET", "/account")
        account = result
        nodes = (result.get("nodes") as? JsonArray ?: JsonArray()).filterIsInstance<JsonObject>().map {
            NodeEntry(it.string("id"), it.string("name"), it.string("host"), it.get("port").intValue() ?: 0)
        }
        return state()
    }

    fun refresh(): JsonElement = state()

    suspend fun refreshAccount(): JsonElement {
        val wasRunning = stopTunnel(::isStoppedForRefresh)
        sync()
        if (wasRunning) connectInternal()
        return state()
    }

    suspend fun logout(): JsonElement {
        stopTunnel(::isStoppedForLogout)
        request(prefs.getString(KEY_SERVER, "").orEmpty(), "POST", "/auth/logout", JsonObject())
        prefs.edit().remove(KEY_TOKEN).apply()
        account = null
        nodes = emptyList()
        return state()
    }

    suspend fun updateSettings(payload: JsonObject): JsonElement {
        payload.get("autoConnect").boolValue()?.let { prefs.edit().putBoolean(KEY_AUTO_CONNECT, it).apply() }
        val vpnMode = payload.get("vpnMode").boolValue()
        if (vpnMode != null && vpnMode != SettingsManager.isVpnMode) {
            SettingsManager.isVpnMode = vpnMode
            prefs.edit().putBoolean(KEY_VPN_MODE, vpnMode).apply()
            if (stopTunnel(::isStoppedForRestart)) {
                connectInternal()
                activity.uiState.first { isRunningForRestart(it) }
            }
        }
        return state()
    }

    suspend fun connect(): JsonElement {
        if (!activity.gate.ensureVpnPermission(activity)) throw BelriTixApiException("未获得 VPN 授权")
        connectInternal()
        return state()
    }

    /** Starts the selected node, else the first. */
    suspend fun connectInternal() {
        val selected = prefs.getString(KEY_SELECTED_NODE, "")
        val node = nodes.firstOrNull { it.id == selected } ?: nodes.firstOrNull()
            ?: throw BelriTixApiException("没有可用节点")
        TunnelCore.start(node.host, node.port)
        activity.uiState.first(RunningStateCheck())
    }

    suspend fun disconnect(): JsonElement {
        TunnelCore.stop()
        activity.uiState.first(StoppedStateCheck())
        return state()
    }

    /** Returns whether the tunnel was running. */
    private suspend fun stopTunnel(isStopped: (MainUiState) -> Boolean): Boolean {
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
        Socket().use { it.connect(InetSocketAddress(entry.host, entry.port), PING_TIMEOUT_MILLIS) }
        (System.nanoTime() - started) / 1_000_000
    } catch (e: Exception) {
        -1L
    }

    fun selectNode(payload: JsonObject): JsonElement {
        val id = payload.string("id")
        if (nodes.none { it.id == id }) throw BelriTixApiException("节点不存在")
        prefs.edit().putString(KEY_SELECTED_NODE, id).apply()
        return state()
    }

    fun readLogs(): JsonElement = JsonArray().apply { synchronized(logLines) { logLines.forEach(::add) } }

    fun openLogs(): JsonElement {
        val text = synchronized(logLines) { logLines.joinToString("\n") }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(share, "分享日志"))
        return JsonObject()
    }

    fun openExternal(payload: JsonObject): JsonElement {
        val url = payload.string("url")
        if (url.isEmpty()) throw BelriTixApiException("链接为空")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return JsonObject()
    }

    private fun token() = prefs.getString(KEY_TOKEN, "").orEmpty()

    private fun state() = JsonObject().apply {
        addProperty("loggedIn", loggedIn)
        addProperty("email", account?.string("email").orEmpty())
        addProperty("usedBytes", account?.long("usedBytes") ?: 0L)
        addProperty("monthlyLimitBytes", monthlyLimitBytes(account?.long("monthlyLimitBytes") ?: 0L))
        addProperty("running", activity.uiState.value.isRunning)
        addProperty("vpnMode", SettingsManager.isVpnMode)
        addProperty("autoConnect", autoConnect)
        addProperty("selectedNode", prefs.getString(KEY_SELECTED_NODE, ""))
        add("nodes", JsonArray().apply {
            for (node in nodes) add(JsonObject().apply {
                addProperty("id", node.id)
                addProperty("name", node.name)
                latencies[node.id]?.let { addProperty("latency", it) }
            })
        })
    }

    /** Sends [body] as JSON with the stored token; an error status throws its `error` message. */
    private suspend fun request(server: String, method: String, path: String, body: JsonObject? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val connection = URL("$server/api/v1$path").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.setRequestProperty("Authorization", "Bearer ${token()}")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                val reply = parseJsonObject(stream?.bufferedReader()?.use { it.readText() }.orEmpty()) ?: JsonObject()
                if (status >= 400) throw BelriTixApiException(reply.string("error").ifEmpty { "请求失败 ($status)" }, status)
                reply
            } finally {
                connection.disconnect()
            }
        }

    private companion object {
        const val KEY_SERVER = "server"
        const val KEY_TOKEN = "token"
        const val KEY_SELECTED_NODE = "selectedNode"
        const val KEY_VPN_MODE = "vpnMode"
        const val KEY_AUTO_CONNECT = "autoConnect"
        const val PING_TIMEOUT_MILLIS = 3000
    }
}
