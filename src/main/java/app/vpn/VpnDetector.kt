/*
 * Checks the device for signs of an active VPN in three independent ways: interface names, default
 * routes and the active network's transport type. It also reads the telephony network country
 * code. Each check catches every exception, logs it and returns false, so a failure counts as "no
 * VPN" instead of propagating. The API level decides whether a check uses `NetworkCapabilities`
 * (23 and up) or the legacy `NetworkInfo`. No state is kept between calls, so every method reads
 * the system services afresh.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import okhttp3.OkHttpClient

class VpnDetector(val context: Context) {

    val httpClient = OkHttpClient()

    companion object {
        // Lives in the companion, so one set is shared by all detectors and gives constant-time
        // membership lookups.
        val VPN_PACKAGES = setOf(
            "com.nordvpn.android",
            "com.expressvpn.vpn",
            "com.surfshark.vpn",
            "com.wireguard.android",
            "de.blinkt.openvpn",
            "com.openvpn.forandroid",
            "com.protonvpn.android",
            "com.privateinternetaccess.android",
            "com.tunnelbear.android",
            "com.ipvanish.android",
            "com.hidemy.name.android.vpn",
            "com.mullvad.mullvadvpn.android",
            "com.cyberghost.vpn",
            "hotspotshield.android.vpn",
            "com.windscribe.vpn",
            "io.ivpn.android"
        )
    }

    fun hasVpnInterface(): Boolean = try {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Needed only for the rmnet rule below. With mobile data active, an up `rmnet0` is
        // ignored; with Wi-Fi active, the same interface counts as a VPN sign.
        val cellularActive: Boolean = if (Build.VERSION.SDK_INT >= 23) {
            cm.activeNetwork?.let { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
            } ?: false
        } else {
            // Legacy path: true only when the active network is connected and of `TYPE_MOBILE`. A
            // null `activeNetworkInfo` gives false.
            cm.activeNetworkInfo?.takeIf { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } != null
        }

        // Down and loopback interfaces are skipped. Matching is by substring on the lowercased
        // name, so both `tun0` and `utun3` match, and so does any name containing `wg`.
        interfaces.any {
            it.isUp && !it.isLoopback && it.name.lowercase(Locale.getDefault()).let { name ->
                name.contains("tun") ||
                        name.contains("ppp") ||
                        name.contains("utun") ||
                        name.contains("ipsec") ||
                        name.contains("wg") ||
                        name.contains("shadowsocks") ||
                        (name.contains("rmnet") && !cellularActive) ||
                        name.contains("pdp")
            }
        }.also { detected ->
            Log.d("VPNDetector", "Interfaces: $detected (cellular active: $cellularActive)")
        }
    } catch (e: Exception) {
        // Also reached if the interface list cannot be read, so an unreadable system reports no
        // VPN.
        Log.e("VPNDetector", "Interfaces check failed", e)
        false
    }


    fun hasVpnRoute(): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Below API 23 there is no route check at all. Both branches return false and differ only
        // in what they log.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val info = cm.activeNetworkInfo
            if (info != null && info.type == ConnectivityManager.TYPE_MOBILE && info.isConnected) {
                Log.d("VPNDetector", "Routing skipped for mobile on legacy API (false positive avoidance)")
                return false
            }
            Log.w("VPNDetector", "Routing check skipped on API <23 (non-mobile)")
            return false
        }
        val net = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(net)
        // The check is skipped while cellular is active, matching the rmnet rule in
        // `hasVpnInterface`.
        if (cap?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
            Log.d("VPNDetector", "Routing skipped for cellular (5G false positive avoidance)")
            return false
        }
        val lp = cm.getLinkProperties(net) ?: return false
        // A network without link properties or routes cannot show a VPN default route, so it
        // reports false.
        if (lp.routes.isEmpty()) return false
        // A default route whose gateway is not a private LAN address
        lp.routes.any { route ->
            val gw = route.gateway?.hostAddress
            if (gw == null || gw.startsWith("192.168.") || gw.startsWith("10.") || (gw.startsWith("172.") && gw.substringAfter("172.").substringBefore(".").toIntOrNull() in 16..31)) {
                false
            } else {
                route.destination.toString().contains("0.0.0.0/0")
            }
        }
    } catch (e: Exception) {
        Log.e("VPNDetector", "Routing check failed", e)
        false
    }


    fun hasVpnTransport(): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and up, the answer is whether the active network carries `TRANSPORT_VPN`. With
        // no active network or no capabilities, the answer is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } else {
            cm.activeNetworkInfo?.let { info ->
                if (!info.isConnected) return false
                when (info.type) {
                    ConnectivityManager.TYPE_VPN -> true
                    else -> false
                }
            } ?: false
        }
    } catch (e: Exception) {
        Log.e("VPNDetector", "TransportVPN check failed", e)
        false
    }

    /**
     * Gives the uppercased ISO country code of the registered mobile network. It is null when the
     * telephony service is missing or the call throws.
     */
    fun getNetworkCountryCode(): String? {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.networkCountryIso?.uppercase()
        } catch (_: Exception) {
            null
        }
    }
}
