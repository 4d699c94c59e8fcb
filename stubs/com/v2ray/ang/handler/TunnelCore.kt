// Stand-in for the tunnel core, which needs a device: it carries no traffic, it only keeps the node.
package com.v2ray.ang.handler

import kotlinx.coroutines.flow.MutableStateFlow

object TunnelCore {
    val isRunning = MutableStateFlow(false)
    var host = ""
    var port = 0

    fun start(host: String, port: Int) {
        this.host = host
        this.port = port
        isRunning.value = true
    }

    fun stop() {
        isRunning.value = false
    }
}
