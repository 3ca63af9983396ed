/*
 * Watches connectivity changes for networks of any kind, VPN included, through a
 * `VpnNetworkCallback` that runs a scan on `scope` for each event and passes the result to
 * `onVpnChange`. `register` must come before `unregister`, and one callback object is used for
 * both.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class NetworkMonitor(
    val context: Context,
    val onVpnChange: (VpnResult) -> Unit,
) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback = VpnNetworkCallback(this)

    /**
     * Public so the owner can cancel scans still pending after `unregister`. The callback only
     * removes future events.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    fun register() {
        // A default request asks for NOT_VPN networks; without that capability VPN networks report too.
        val request = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    fun unregister() {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
