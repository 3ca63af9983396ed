/*
 * Coordinates VPN detection around a single shared manager, whose state lives in companion fields
 * that `VpnManagerProvider` resets. Results arrive by two routes. `detectVpn` runs an on-demand
 * scan on IO and reuses a clean result for 10 seconds. `startMonitoring` registers a
 * `NetworkMonitor` whose scan results go through `handleResult` to the newest listener. Both
 * routes feed the same latched `vpnDetected` flag and the `vpnState` flow, and they also add to
 * the accumulated set of network types. Once any result is detected, the flag stays true until the
 * provider's `stopMonitoring` clears it.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import rentabex.verify.sdkNew.R
import java.util.concurrent.CopyOnWriteArraySet

class VpnManager(private val context: Context) {

    companion object {
        val providerInstance = VpnManagerProvider()

        @Volatile
        var instance: VpnManager? = null

        @Volatile
        var monitoring = false

        /**
         * Latched: this class only ever sets it to true, and only the provider resets it to false.
         */
        @Volatile
        var vpnDetected = false

        // Network callbacks add to it from several IO threads at once.
        val activeNetworkTypes: MutableSet<String> = CopyOnWriteArraySet()

        /** The one manager, through [providerInstance]. */
        fun getInstance(context: Context): VpnManager = providerInstance.get(context)

        /** The latched flag: true once any scan since the last reset detected a VPN. */
        val isVpnDetected: Boolean get() = vpnDetected
    }

    /**
     * Internal so the provider can unregister it and cancel its scope.
     */
    internal var networkMonitor: NetworkMonitor? = null
    var lastResult: VpnResult? = null
    /**
     * Starting at 0 makes the first `detectVpn` call always scan, because now minus 0 far exceeds
     * 10000.
     */
    private var lastCheckTime: Long = 0L

    /**
     * Mirrors the latched flag, not the latest scan, so collectors never see it go back to false
     * on a clean result.
     */
    private val vpnStateMutable = MutableStateFlow(false)
    val vpnState: StateFlow<Boolean> = vpnStateMutable.asStateFlow()

    /**
     * On API 23 and up, every network is examined, but only validated networks with internet
     * access count. A Wi-Fi or Wi-Fi Aware network adds the Wi-Fi label, and a cellular one adds
     * the mobile label. Other transports add nothing. On older APIs only the connected active
     * network is looked at. If an exception occurs, the labels gathered so far are returned.
     */
    private fun getCurrentNetworkTypes(): Set<String> {
        val types = mutableSetOf<String>()
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networks = cm.allNetworks
                for (network in networks) {
                    val caps = cm.getNetworkCapabilities(network) ?: continue
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ) {
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                        ) {
                            types.add(context.getString(R.string.wifi_network_type))
                        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            types.add(context.getString(R.string.mobile_network_type))
                        }
                    }
                }
            } else {
                val active = cm.activeNetworkInfo ?: return emptySet()
                if (!active.isConnected) return emptySet()
                when (active.type) {
                    ConnectivityManager.TYPE_MOBILE -> types.add(context.getString(R.string.mobile_network_type))
                    ConnectivityManager.TYPE_WIFI -> types.add(context.getString(R.string.wifi_network_type))
                }
            }
        } catch (e: Exception) {
            Log.e("VPNManager", "getCurrentNetworkTypes failed", e)
        }
        return types
    }

    /**
     * Worked example: `{"Wifi"}` gives `Wifi`, and `{"Wifi","Mobile Data"}` gives the combined
     * resource label. Any other combination is joined with commas.
     */
    fun getNetworkTypeLabel(): String = when {
        activeNetworkTypes.isEmpty() -> ""
        activeNetworkTypes.size == 1 -> activeNetworkTypes.first()
        activeNetworkTypes.contains("Wifi") && activeNetworkTypes.contains("Mobile Data") ->
            context.getString(R.string.both_network_type)
        else -> activeNetworkTypes.joinToString(",")
    }

    /** The newest screen's listener; the monitor tells this one, so a closed screen is not held. */
    @Volatile
    private var listener: ((VpnResult) -> Unit)? = null

    /**
     * The listener is replaced on every call, even while already monitoring, so the newest screen
     * gets the results. The check and then the synchronized recheck ensure only one monitor is
     * registered.
     */
    fun startMonitoring(onVpnDetected: (VpnResult) -> Unit) {
        listener = onVpnDetected
        if (monitoring) return

        synchronized(this) {
            if (!monitoring) {
                // The lambda reads `listener` at call time rather than capturing `onVpnDetected`,
                // so later replacements and `stopListening` take effect.
                networkMonitor = NetworkMonitor(context) { result ->
                    handleResult({ listener?.invoke(it) }, result)
                }.also { it.register() }
                monitoring = true
            }
        }
    }

    /** Drops [onVpnDetected] when it is still the listener, e.g. as its screen is destroyed. */
    fun stopListening(onVpnDetected: (VpnResult) -> Unit) {
        if (listener === onVpnDetected) listener = null
    }

    /**
     * Runs on the monitor's coroutine for each event. A clean result updates `lastResult` but
     * triggers no callback.
     */
    private fun handleResult(onVpnDetected: (VpnResult) -> Unit, result: VpnResult) {
        val types = getCurrentNetworkTypes()
        // Labels are only ever added, so a type seen once stays in the set until the provider
        // clears it.
        activeNetworkTypes.addAll(types)
        lastResult = result

        if (result.detected) {
            vpnDetected = true
        }

        if (result.detected) {
            onVpnDetected(result)
        }

        vpnStateMutable.value = vpnDetected
    }

    /**
     * A latched detection returns true at once, with no scan.
     */
    suspend fun isVpnDetected(): Boolean {
        return vpnDetected || detectVpn().detected
    }

    suspend fun detectVpn(): VpnResult {
        val now = System.currentTimeMillis()

        // Reuse a clean result for up to 10 seconds
        if ((now - lastCheckTime) < 10000L && !vpnDetected && lastResult?.detected != true) {
            return lastResult!!
        }

        // A new detector and scanner are built for each scan, so no detection state carries over.
        val scanner = VpnScanner(VpnDetector(context))
        val result = withContext(Dispatchers.IO) { scanner.scan() }
        val types = getCurrentNetworkTypes()
        activeNetworkTypes.addAll(types)

        if (result.detected) {
            vpnDetected = true
        }
        lastResult = result
        // `now` is taken before the scan, so the 10-second window starts when the scan starts.
        lastCheckTime = now
        vpnStateMutable.value = vpnDetected
        return result
    }
}
