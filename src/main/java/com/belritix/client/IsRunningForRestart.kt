package com.belritix.client

import com.v2ray.ang.ui.main.MainUiState

/** True once the tunnel is running again after a restart with the new mode. */
internal fun isRunningForRestart(state: MainUiState): Boolean = state.isRunning
