/*
 * Serialises VPN consent prompts through one shared pending deferred guarded by lock.
 * ensureVpnPermission fires the system consent intent via the launch callback and suspends until
 * resolve supplies the answer, the timeout expires, or no launcher exists.
 */
package com.belritix.client

import android.content.Intent
import android.net.VpnService
import com.v2ray.ang.handler.SettingsManager
import com.v2ray.ang.ui.main.MainActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class BelriTixPermissionGate {
    @Volatile
    var launch: ((Intent) -> Unit)? = null

    private val lock = Any()
    private var pending: CompletableDeferred<Boolean>? = null

    /**
     * Pending is cleared under the lock before completing, so the next request starts a new
     * prompt; with nothing pending this does nothing.
     */
    fun resolve(granted: Boolean) {
        val current = synchronized(lock) {
            pending.also { pending = null }
        }
        current?.complete(granted)
    }

    suspend fun ensureVpnPermission(activity: MainActivity): Boolean {
        if (!SettingsManager.isVpnMode) return true
        // VpnService.prepare returns null when consent is already granted.
        val intent = VpnService.prepare(activity) ?: return true
        // A request already in flight is shared instead of launching a second one.
        synchronized(lock) { pending }?.let { return it.await() }

        val deferred = CompletableDeferred<Boolean>()
        synchronized(lock) { pending = deferred }
        withContext(Dispatchers.Main) {
            val launcher = launch
            if (launcher == null) {
                synchronized(lock) {
                    if (pending === deferred) pending = null
                }
                deferred.complete(false)
            } else {
                launcher(intent)
            }
        }
        val granted = withTimeoutOrNull(PERMISSION_TIMEOUT_MILLIS) { deferred.await() }
        // The identity check keeps a newer request's deferred intact; after 120000 ms without an
        // answer granted is null, so false is returned.
        synchronized(lock) {
            if (pending === deferred) pending = null
        }
        return granted == true
    }

    companion object {
        private const val PERMISSION_TIMEOUT_MILLIS = 120_000L
    }
}
