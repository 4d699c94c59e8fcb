/*
 * Holds the process-wide VPN-or-proxy flag, which the bridge restores and changes.
 */
package com.v2ray.ang.handler

object SettingsManager {
    /** VPN mode asks for the system VPN permission; proxy mode (false) does not. */
    var isVpnMode = true
}
