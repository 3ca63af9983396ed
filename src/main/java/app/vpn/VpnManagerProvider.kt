package app.vpn

import android.content.Context
import kotlinx.coroutines.cancel

class VpnManagerProvider {
    fun get(context: Context): VpnManager {
        // The first call creates the instance and resets the shared flag and type set. Later calls
        // return that instance and ignore their context, until stopMonitoring drops it.
        return VpnManager.instance ?: synchronized(this) {
            // The application context, so no screen is held by the manager and its monitor.
            VpnManager.instance ?: VpnManager(context.applicationContext).also { manager ->
                VpnManager.instance = manager
                VpnManager.vpnDetected = false
                VpnManager.activeNetworkTypes.clear()
            }
        }
    }

    /**
     * Unregisters the running monitor, drops its pending scans and resets the shared state, so the
     * next screen creates a fresh manager and registers a new monitor.
     */
    fun stopMonitoring() = synchronized(this) {
        VpnManager.instance?.networkMonitor?.let {
            it.unregister()
            it.scope.cancel()
        }
        VpnManager.instance = null
        VpnManager.monitoring = false
        VpnManager.vpnDetected = false
        VpnManager.activeNetworkTypes.clear()
    }
}
