package com.belritix.client

import com.v2ray.ang.ui.main.MainUiState

/** True once the tunnel is no longer running, so the account refresh can proceed. */
internal fun isStoppedForRefresh(state: MainUiState): Boolean = !state.isRunning
