/*
 * Gathers device, network, time and session values into one MetaDataModel and passes it to the
 * callback synchronously, before collect returns. The VPN flag and the network label both come
 * from VpnManager, and each read is guarded so that an exception falls back to false or an empty
 * string. The timestamp is taken in GMT. Gender and mala2aaVerified are read from the shared
 * AppServices instance and gated by SdkConfig, so they reflect whatever those objects hold at call
 * time.
 */
package mrz.scan

import android.os.Build
import app.core.AppServices
import app.vpn.VpnManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.Location
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.utils.SdkConfig

class MetaDataCollector(
    private val helper: NfcDataReader,
    private val latitude: Double,
    private val longitude: Double,
    private val appId: String,
    private val appKey: String,
    private val documentId: String,
    private val callback: (MetaDataModel) -> Unit
) {

	@Suppress("DEPRECATION")
    fun collect() {

        // --- VPN ---
		val vpnStatus: Boolean = try {
            // getInstance is called with the context before isVpnDetected is read, and an
            // exception from either step gives false.
            VpnManager.getInstance(helper.context)
            VpnManager.isVpnDetected
        } catch (e: Exception) {
            false
        }

        val networkStatus: String = try {
            VpnManager.getInstance(helper.context)
            	.getNetworkTypeLabel()
        } catch (e: Exception) {
            ""
        }

		// Formats the current instant in GMT whatever the device zone is, so 14:05:09 UTC always
		// prints as "… 14:05:09". On failure the stack trace is printed and an empty string is
		// used.
		val dateString: String = try {
            val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            val currentDate = utcCalendar.getTime()
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            format.setTimeZone(TimeZone.getTimeZone("GMT"))
            format.format(currentDate)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: ""

        val location = Location(latitude, longitude)

        // Arguments are positional, so their order must match MetaDataModel's constructor. Gender
        // is matched case-insensitively: "m" becomes "Male", and any value other than M or F
        // becomes empty.
        val model = MetaDataModel(
            dateString,
            location,
            appId,
            appKey,
            "Android",
            Build.VERSION.RELEASE,
            AppServices.countryCode(helper.context) ?: "",
            AppServices.deviceId(),
            Build.MODEL,
            when (AppServices.getInstance().gender?.uppercase(Locale.ROOT)) {
                "M" -> "Male"
                "F" -> "Female"
                else -> ""
            },
            if (SdkConfig.isMala2aaCheckEnabled && SdkConfig.viewType == DocumentType.OMAN_ID) {
                // Passed only when isMala2aaCheckEnabled is set and viewType is OMAN_ID; otherwise
                // the field is null.
                AppServices.getInstance().mala2aaVerified
            } else null,
            SdkConfig.isExtraData,
            documentId,
            vpnStatus,
            networkStatus,
            "2.6.52"
        )

        // Runs on the caller's thread, which is the coroutine when started through
        // MetaDataLauncher.
        callback(model)
    }
}
