/*
 * Hosts the page in a WebView with BelriTixBridge exposed as `BelriTix`, and maps
 * TunnelCore.isRunning into uiState, which the bridge awaits after starting or stopping the
 * tunnel. A start while logged in syncs the account and, with autoConnect set, connects; failures
 * there only reach the bridge log. The permission gate starts its prompt through this activity and
 * gets the answer in onActivityResult.
 */
package com.v2ray.ang.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.belritix.client.BelriTixBridge
import com.belritix.client.BelriTixPermissionGate
import com.belritix.client.startupConnect
import com.belritix.client.startupSync
import com.v2ray.ang.handler.TunnelCore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    val gate = BelriTixPermissionGate()
    val scope = MainScope()
    val uiState = TunnelCore.isRunning.map { MainUiState(it) }
        .stateIn(scope, SharingStarted.Eagerly, MainUiState(TunnelCore.isRunning.value))
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gate.launch = { startActivityForResult(it, 1) }
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        val bridge = BelriTixBridge(this)
        webView.addJavascriptInterface(bridge, "BelriTix")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
        if (bridge.loggedIn) scope.launch {
            try {
                bridge.startupSync()
                if (bridge.autoConnect) bridge.startupConnect()
            } catch (e: Exception) {
                bridge.log("启动失败: ${e.message}")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result resolves the gate, whatever its request code.
        gate.resolve(resultCode == RESULT_OK)
    }

    override fun onDestroy() {
        gate.launch = null
        scope.cancel()
        super.onDestroy()
    }
}
