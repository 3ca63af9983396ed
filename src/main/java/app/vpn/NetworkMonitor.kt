package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class NetworkMonitor(
    val context: Context,
    val onVpnChange: (VpnResult) -> Unit,
) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The callback keeps a reference to this monitor, and the same callback instance is passed to
     * unregister.
     */
    private val callback = VpnNetworkCallback(this)

    /**
     * unregister stops new events but does not cancel scans already launched in this scope.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    fun register() {
        val request = NetworkRequest.Builder()
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    fun unregister() {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
