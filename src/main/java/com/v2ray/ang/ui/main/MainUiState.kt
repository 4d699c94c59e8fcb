/*
 * Snapshot of whether the tunnel runs, mapped from TunnelCore.isRunning.
 */
package com.v2ray.ang.ui.main

data class MainUiState(val isRunning: Boolean = false)
