/*
 * Runs a series of VPN checks and folds them into one weighted integer score, a pass/fail verdict
 * and a confidence value. The synchronous checks on the VpnDetector come first, then the
 * geolocation and ping checks run concurrently on the IO dispatcher, and then the installed-app
 * and root checks. Each check records its boolean in details, and each check that fires adds
 * points and a label to triggered. Any failing check is logged and counted as false, so it never
 * aborts the scan.
 */
package app.vpn

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.json.JSONObject

class VpnScanner(private val signals: VpnDetector) {

    suspend fun scan(): VpnResult {
        val triggered = mutableListOf<String>()
        val details = mutableMapOf<String, Boolean>()
        var score = 0
        var reason: String? = null
        val maxScore = 6.0

        // --- Base Technical Checks ---
        signals.hasVpnTransport().also {
            details["transport"] = it
            if (it) {
                score += 2
                triggered.add("TransportVPN")
            }
        }

        signals.hasVpnInterface().also {
            details["interfaces"] = it
            if (it) {
                // Below API level M this check weighs 2 points; from M upward it weighs 1.
                score += if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 2 else 1
                triggered.add("Interfaces")
                // This is the only check that sets reason; otherwise the fallback text with the
                // score is filled in near the end.
                reason = "VPN tunnel detected (non-cellular)"
            }
        }

        signals.hasVpnRoute().also {
            details["routing"] = it
            if (it) {
                score += 2
                triggered.add("Routing")
            }
        }

        // --- Async Checks GeoMismatch & TTLA ---
        coroutineScope {
            val geoMismatchResult = async {
                withContext(Dispatchers.IO) {
                    try {
                        // Without a local network country code the check returns false and makes
                        // no HTTP request.
                        val localCountry = signals.getNetworkCountryCode() ?: return@withContext false
                        // The system property verify.geo.url can replace the default lookup URL.
                        val res = signals.httpClient.newCall(Request.Builder().url(System.getProperty("verify.geo.url", "https://ipapi.co/json")).build()).execute()
                        val json = JSONObject(res.body?.string() ?: return@withContext false)
                        val remoteCountry = json.optString("country_code", "")
                        res.close()
                        // An empty or absent country_code never counts as a mismatch.
                        localCountry != remoteCountry && remoteCountry.isNotEmpty()
                    } catch (e: Exception) {
                        Log.e("VPNDetector", "GeoMismatch check failed", e)
                        false
                    }
                }
            }

            val ttlaResult = async {
                withContext(Dispatchers.IO) {
                    try {
                        // This 6000 ms limit sits above the 5 second reply wait passed to ping.
                        withTimeout(6000) {
                            val p = Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", "-W", "5", System.getProperty("verify.ping.target", "8.8.8.8")))
                            val output = p.inputStream.bufferedReader().use { it.readText() }
                            p.waitFor()
                            // A reply TTL below 50 counts as an anomaly; a missing TTL falls back to 64
                            val ttl = Regex("ttl=(\\d+)").find(output)?.groupValues?.get(1)?.toIntOrNull() ?: 64
                            // Example: output containing ttl=47 gives true; output with no ttl
                            // match uses 64 and gives false.
                            ttl < 50
                        }
                    } catch (e: TimeoutCancellationException) {
                        Log.e("VPNDetector", "TTLA check timed out", e)
                        false
                    } catch (e: IOException) {
                        Log.e("VPNDetector", "TTLA check failed (network issue)", e)
                        false
                    } catch (e: Exception) {
                        Log.e("VPNDetector", "TTLA check failed", e)
                        false
                    }
                }
            }

            // Geo is awaited before TTL, so when both fire, GeoMismatch always comes before TTLA
            // in triggered.
            val geoResultValue = geoMismatchResult.await()
            details["geo_mismatch"] = geoResultValue
            if (geoResultValue) {
                score += 1
                triggered.add("GeoMismatch")
            }

            val ttlaResultValue = ttlaResult.await()
            details["ttl_anomaly"] = ttlaResultValue
            if (ttlaResultValue) {
                score += 1
                triggered.add("TTLA")
            }
        }

        val vpnApp = try {
            val pm = signals.context.packageManager
            // any stops at the first listed package that is installed and enabled; an uninstalled
            // package counts as false.
            VpnDetector.VPN_PACKAGES.any { pkg ->
                try {
                    pm.getApplicationInfo(pkg, 0).enabled
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("VPNDetector", "VpnApp check failed", e)
            false
        }
        val rooted = try {
            val paths = listOf(
                "/system/app/Superuser.apk", "/system/xbin/su", "/system/bin/su",
                "/system/sbin/su", "/sbin/su", "/vendor/bin/su"
            )
            paths.any { File(it).exists() }
        } catch (e: Exception) {
            false
        }

        details["vpn_app"] = vpnApp
        details["rooted"] = rooted

        // The app and root signals together add at most 1 point; when both are true, only VpnApp
        // is added to triggered, while details still hold both values.
        if (vpnApp || rooted) {
            score += 1
            triggered.add(if (vpnApp) "VpnApp" else "Rooted")
        }

        // Example: transport (2) plus geo mismatch (1) gives 3, so isVPN is true and confidence is
        // 3 / 6.0 = 0.5.
        val isVPN = score >= 3
        // Possible scores can go above 6, so the result is capped at 1.0.
        val confidence = minOf(score / maxScore, 1.0)
        if (reason == null) {
            reason = "Standard detection (score: $score)"
        }
        Log.d("VPNDetector", """
        Full VPN Scan Complete (5G Context):
        - Detected: $isVPN
        - Score: $score / $maxScore
        - Confidence: ${"%.2f".format(confidence)}
        - Triggered Methods: ${triggered.joinToString(", ")}
        - Reason: $reason
        - Details: $details
        """.trimIndent())

        return VpnResult(isVPN, score, confidence, triggered, details, reason)
    }
}
