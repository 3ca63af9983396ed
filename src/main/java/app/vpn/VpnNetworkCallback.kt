/*
 * Answers the three connectivity events (network available, capabilities changed and network lost)
 * by launching a full device scan on the monitor's scope and passing each result to `onVpnChange`.
 * The `network` argument is not read, so every scan covers the whole device. Each event launches
 * its own coroutine, so several scans can overlap and report in the order they finish. Cancelling
 * `monitor.scope` drops the ones still pending.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnNetworkCallback(
    private val monitor: NetworkMonitor
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        monitor.scope.launch {
            val scanner = VpnScanner(VpnDetector(monitor.context))
            // The scan runs on IO, and the result is then handed to `onVpnChange` from within the
            // scope.
            val result = withContext(Dispatchers.IO) { scanner.scan() }
            monitor.onVpnChange(result)
        }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        monitor.scope.launch {
            val scanner = VpnScanner(VpnDetector(monitor.context))
            val result = withContext(Dispatchers.IO) { scanner.scan() }
            monitor.onVpnChange(result)
        }
    }

    override fun onLost(network: Network) {
        monitor.scope.launch {
            val scanner = VpnScanner(VpnDetector(monitor.context))
            val result = withContext(Dispatchers.IO) { scanner.scan() }
            monitor.onVpnChange(result)
        }
    }
}
