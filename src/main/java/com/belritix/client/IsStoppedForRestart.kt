package com.belritix.client

import com.v2ray.ang.ui.main.MainUiState

/** True once the tunnel has fully stopped, so a restart with the new mode can start it again. */
internal fun isStoppedForRestart(state: MainUiState): Boolean = !state.isRunning
