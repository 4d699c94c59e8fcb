/*
 * Suspend predicate: true when the given UI state is not running.
 */
package com.belritix.client

import com.v2ray.ang.ui.main.MainUiState

internal class StoppedStateCheck : suspend (MainUiState) -> Boolean {
    override suspend fun invoke(state: MainUiState): Boolean = !state.isRunning
}
