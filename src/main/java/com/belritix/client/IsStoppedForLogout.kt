package com.belritix.client

import com.v2ray.ang.ui.main.MainUiState

/** True once the tunnel is no longer running, so logout can proceed. */
internal fun isStoppedForLogout(state: MainUiState): Boolean = !state.isRunning
