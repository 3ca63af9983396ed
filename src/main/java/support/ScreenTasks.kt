package support

import app.vpn.VpnManager
import app.vpn.VpnResult
import logging.Logger
import rentabex.verify.sdk.ui.BaseActivity
import java.util.Locale

/*
 * Per-screen tasks BaseActivity runs in its lifecycleScope. They are extensions of BaseActivity,
 * so the bare calls there run on the screen itself.
 */

/** Screen setup: one VPN scan when the screen is created, logged for this screen. */
suspend fun BaseActivity.createSetupTask() {
    vpnResultTask(VpnManager.getInstance(this).detectVpn())
}

/** Resume refresh: logs the VPN status the manager holds again for this screen. */
fun BaseActivity.resumeRefreshTask() {
    logVpnStatus()
}

/** Resume sync: the window follows this screen's locale direction again. */
fun BaseActivity.resumeSyncTask() {
    window.decorView.layoutDirection = resources.configuration.layoutDirection
}

/**
 * VPN log per screen: the result with its score, confidence, methods and network type under the
 * screen's tag, then the screen's status line (logVpnStatus, from the result the manager holds).
 */
fun BaseActivity.vpnResultTask(result: VpnResult) {
    val network = VpnManager.getInstance(this).getNetworkTypeLabel()
    Logger(this::class.java.simpleName).d(
        "VPN_RESULT (Per-Screen): detected=${result.detected}, score=${result.score}, " +
            "confidence=${"%.2f".format(Locale.ROOT, result.confidence)}, methods=${result.methods}, network=$network"
    )
    logVpnStatus()
}
