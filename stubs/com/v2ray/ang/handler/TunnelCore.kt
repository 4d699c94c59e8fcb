// Stand-in for the tunnel core: a real VPN tunnel needs a device and a native core, so this one
// carries no traffic. It remembers the node it runs and reports running and stopped.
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
