/*
 * Robolectric tests of VPN detection as seen from BaseActivity. Each test shapes the active
 * network through the ConnectivityManager shadow, opens a screen and waits for the VPN_RESULT line
 * logged under the BaseActivity tag. screen() clears the log before the activity is created, so
 * log() matches only lines from then on. Monitoring is stopped before each test.
 */
package app.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import android.net.NetworkCapabilities.*
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import rentabex.verify.sdk.SdkTestBase
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.ui.BaseActivity
import stubs.geo.GeoIpStub
import java.net.InetAddress

class VpnTest : SdkTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @Before
    fun freshMonitor() = VpnManager.providerInstance.stopMonitoring()

    /** Makes a connected Wi-Fi network with internet the active one, a VPN on it when [vpn]. */
    private fun network(vpn: Boolean = false) {
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).run {
            addTransportType(TRANSPORT_WIFI)
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_VCN_MANAGED).forEach { addCapability(it) }
            // A VPN network carries the VPN transport and lacks NOT_VPN, so both changes are made
            // together.
            if (vpn) { addTransportType(TRANSPORT_VPN); removeCapability(NET_CAPABILITY_NOT_VPN) }
        }
        cm.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork, caps)
    }

    /**
     * before runs on the activity instance ahead of onCreate, so a test can set system service
     * state the screen reads while starting.
     */
    private fun screen(before: (BaseActivity) -> Unit = {}) = Robolectric.buildActivity(BaseActivity::class.java)
        .also { ShadowLog.clear(); before(it.get()) }.setup()

    /** Waits for the screen's per-screen VPN log line containing [what]. */
    private fun log(what: String): String {
        var line: String? = null
        // Retries through idleUntil until a matching line exists; the newest one wins when several
        // screens have logged.
        idleUntil { line = ShadowLog.getLogsForTag("BaseActivity").map { it.msg }.lastOrNull { "VPN_RESULT" in it && what in it }; line != null }
        return line!!
    }

    @Test
    fun aVpnNetworkEventIsDetectedOnTheScreenAndVerifyStartsAFreshMonitor() {
        network()
        val opened = screen()
        log("detected=false")
        val first = cm.networkCallbacks.single()
        // The next screen opens, then the first is destroyed: the open one hears the network.
        screen()
        opened.destroy()

        // Installs a package the detector counts as a VPN app; the methods list is then expected
        // to contain VpnApp.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.wireguard.android"; applicationInfo = ApplicationInfo().apply { packageName = "com.wireguard.android" }
        })
        network(vpn = true)
        val m = Regex("score=(\\d), confidence=([\\d.]+), methods=\\[(.*)], network=Wifi").find(log("detected=true"))!!
        // Confidence must equal the score over 6, within 0.01; for example, a score of 3 gives
        // 0.5.
        assertEquals(m.groupValues[1].toInt() / 6.0, m.groupValues[2].toDouble(), 0.01)
        assertTrue(m.groupValues[3].contains("TransportVPN") && m.groupValues[3].contains("VpnApp"))
        assertTrue(VpnManager.isVpnDetected)

        sdk.verify(DocumentType.OMAN_ID) {}
        // verify tears monitoring down even with the second screen still open: no callback remains
        // and the detected flag resets.
        assertTrue(cm.networkCallbacks.isEmpty())
        assertFalse(VpnManager.isVpnDetected)
        screen()
        assertNotSame(first, cm.networkCallbacks.single())
    }

    @Test
    fun aDefaultRouteCountsOnlyThroughAPublicGateway() {
        network()
        val net = app.getSystemService(ConnectivityManager::class.java).activeNetwork
        for ((gateway, vpn) in listOf("172.20.0.1" to false, "203.0.113.1" to true)) {
            cm.setLinkProperties(net, LinkProperties().apply { interfaceName = "wlan0"; addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), "wlan0")) })
            assertEquals(vpn, VpnDetector(app).hasVpnRoute())
        }
    }

    @Test
    fun geoStandInAnsweringAnotherCountryThanTheSimAddsGeoMismatch() {
        val geo = GeoIpStub(mapOf("127.0.0.1" to "AE"))
        // setProperty returns the earlier value, which is restored in finally so later tests do
        // not reach the stopped stub.
        val old = System.setProperty("verify.geo.url", geo.start())
        try {
            network()
            // The SIM network country, set before onCreate, differs from the stub's answer for the
            // loopback address.
            screen { shadowOf(it.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("om") }
            log("GeoMismatch")
        } finally {
            System.setProperty("verify.geo.url", old)
            geo.stop()
        }
    }
}
