/*
 * Robolectric tests of the models NfcDataReader and MetaDataLauncher build. Chip data-group maps
 * and scan values placed in AppServices are mapped into NFC and Scan, and device, locale, network
 * and configuration values into MetaDataModel. AppServices, SdkConfig, DocumentInfo, the VPN
 * monitor and the JVM default locale and time zone are shared, so each test puts them back
 * afterwards.
 */
package mrz.scan

import android.os.Build
import android.telephony.TelephonyManager
import app.core.AppServices
import app.liveness.LivenessViewState
import app.passport.SdkIdentity
import app.vpn.VpnManager
import core.DocumentInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.Location
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan
import rentabex.verify.sdk.utils.SdkConfig
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class NfcMetaDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()
    private val reader = NfcDataReader(LivenessViewState(), app)

    @After
    fun reset() {
        AppServices.clear(); SdkConfig.clear(); DocumentInfo.getInstance().documentNumber = null
        VpnManager.providerInstance.stopMonitoring()
        // Restored because the metadata test switches the JVM default locale and time zone, which
        // later tests would otherwise inherit.
        Locale.setDefault(locale); TimeZone.setDefault(zone)
    }

    @Test
    fun chipGroupsAndScanValuesAreMapped() {
        AppServices.dg1 = mapOf("optionalData" to "\\u0627\\u0644\\u0641", "documentLifeCycle" to "L1",
            "nationality" to "OMN", "observedGender" to "M<", "equipmentNumber" to "EQ<<7")
        AppServices.dg2 = mapOf("optionalDataTwo" to "O2", "telephone" to "T1")
        AppServices.dg3 = mapOf("primaryName" to "P N", "secondaryName" to "\u0633\u0627\u0644\u0645", "titleStatus" to "TS",
            "permanentAddress" to "PA", "phoneNumber" to "PH", "custodyInformation" to "CI", "arabicSpecific" to "\\u0639<<A")
        AppServices.dg5 = mapOf("issueDate" to "ID", "placeOfBirth" to "PB", "expiryDate" to "ED")
        AppServices.dg6 = mapOf("signature" to "SG", "photoIcon" to "PI")
        // Expected mapping: text written as backslash-u escapes becomes its characters, a trailing
        // filler is dropped (M< to M), and a run of fillers between parts becomes one space (EQ<<7
        // to EQ 7).
        assertEquals(NFC("T1", "PH", "CI", "PA", "ID", "PI", "P N", "\u0627\u0644\u0641", "L1", "OMN", "M", "", "EQ 7", "O2",
            "PB", "", "TS", "ED", "SG", "\u0639 A", ""), reader.buildNfc())

        AppServices.mrzLine2 = "P<OMNSALIM<<AHMED<<"
        AppServices.mrzLine1 = "X1234567<8OMN"
        AppServices.issuingCountry = "OMN"
        AppServices.holderName = "SALIM AHMED ALI"
        AppServices.dateOfBirth = "900101"
        AppServices.expiryDate = "300101"
        AppServices.gender = "f"
        DocumentInfo.getInstance().documentNumber = "X1234567"
        // The mrz field joins mrzLine2 then mrzLine1 with every filler removed. The holder name is
        // split at its first space into SALIM and AHMED ALI, the scanned lines are joined with a
        // newline, and f maps to Female.
        assertEquals(Scan("a\nb", "POMNSALIMAHMEDX12345678OMN", "OMN", "X1234567", "SALIM AHMED ALI", "SALIM", "AHMED ALI",
            "900101", "Female", "300101"), NfcDataReader.buildScan(listOf("a", "b")))

        // An escape with a non-hex digit makes buildNfc return null and show a toast instead of
        // throwing.
        AppServices.dg1 = mapOf("optionalData" to "\\u06G1")
        assertNull(reader.buildNfc())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error creating NFC data"))
    }

    private fun meta(): MetaDataModel {
        var model: MetaDataModel? = null
        // Dispatchers.Unconfined runs the launched work on this thread until it first suspends, so
        // the model is set before start() returns as long as nothing suspends.
        MetaDataLauncher(reader, CoroutineScope(Dispatchers.Unconfined), 23.6, 58.5) { model = it }.start()
        return model!!
    }

    @Test
    fun metadataCarriesEveryField() {
        AppServices.appId = "app"; AppServices.appKey = "key"; AppServices.gender = "m"; AppServices.mala2aaVerified = true
        SdkConfig.isMala2aaCheckEnabled = true
        SdkConfig.setViewType(DocumentType.OMAN_ID)
        SdkConfig.isExtraData = ExtraData(mapOf("age" to "30"))
        VpnManager.getInstance(app)
        VpnManager.vpnDetected = true
        VpnManager.activeNetworkTypes += "Wifi"
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("om")
        // A locale whose digits need not be ASCII and a zone that is not UTC; the checks below
        // still expect ASCII digits and a UTC clock.
        Locale.setDefault(Locale("ar", "EG")); TimeZone.setDefault(TimeZone.getTimeZone("GMT+4"))
        val m = meta()
        // The country iso om comes out upper-cased and m maps to Male. Consent is true for an Oman
        // ID with the check on; the two cases at the end expect null.
        assertEquals(MetaDataModel(m.timestamp, Location(23.6, 58.5), "app", "key", "Android", Build.VERSION.RELEASE, "OM",
            AppServices.deviceId(), Build.MODEL, "Male", true, ExtraData(mapOf("age" to "30")), SdkIdentity.identify(app),
            true, "Wifi", "2.6.52"), m)
        assertTrue(m.timestamp.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")))
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Read as UTC, the timestamp must be within a minute of now; formatted in GMT+4 it would
        // be four hours off.
        assertTrue(abs(utc.parse(m.timestamp)!!.time - System.currentTimeMillis()) < 60_000)

        SdkConfig.setViewType(DocumentType.INTERNATIONAL_PASSPORT)
        assertNull(meta().malaaConsentGiven)
        SdkConfig.setViewType(DocumentType.OMAN_ID)
        SdkConfig.isMala2aaCheckEnabled = false
        assertNull(meta().malaaConsentGiven)
    }
}
