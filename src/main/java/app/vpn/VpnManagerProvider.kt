package app.vpn

import android.content.Context

class VpnManagerProvider {
    fun get(context: Context): VpnManager {
        // The first call creates the instance and resets the shared flag and type set. Later calls
        // return that instance and ignore their context.
        return VpnManager.instance ?: synchronized(this) {
            VpnManager(context).also { manager ->
                VpnManager.instance = manager
                VpnManager.vpnDetected = false
                VpnManager.activeNetworkTypes.clear()
            }
        }
    }
}
