package app.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The SDK's one session store: the credentials kept from login, the chip data groups, the cropped
 * document image and the values the document scan reads. An object, so `AppServices::decodeField`
 * is a plain bound reference; getInstance()/getSession() return it.
 */
object AppServices {
    private val credentials = MutableStateFlow<Pair<String?, String?>>(null to null)
    var appId: String?
        get() = credentials.value.first
        set(value) { credentials.value = value to appKey }
    var appKey: String?
        get() = credentials.value.second
        set(value) { credentials.value = appId to value }

    // Chip data groups, field name -> value.
    var dg1: Map<String, String>? = null
    var dg2: Map<String, String>? = null
    var dg3: Map<String, String>? = null
    var dg4: Map<String, String>? = null
    var dg5: Map<String, String>? = null
    var dg6: Map<String, String>? = null

    var croppedImageBytes: ByteArray? = null
    var croppedImage: Bitmap? = null

    // Document scan: mrzLine1 is the number line, mrzLine2 the name line.
    var mrzLine1: String = ""
    var mrzLine2: String? = null
    var holderName: String? = null
    var issuingCountry: String? = null
    var documentType: String? = null
    var documentNumber: String? = null
    var dateOfBirth: String? = null
    var expiryDate: String? = null
    var nationality: String? = null
    var gender: String? = null
    var mala2aaVerified: Boolean? = null

    /** The whole MRZ, name line first. */
    val mrz: String?
        get() = if (mrzLine2 == null && mrzLine1.isEmpty()) null else (mrzLine2 ?: "") + mrzLine1
    val surname: String? get() = holderName?.trim()?.substringBefore(' ')
    val givenNames: String? get() = holderName?.trim()?.substringAfter(' ', "")?.trim()

    fun isArabic(s: String): Boolean = s.any {
        it in '\u0600'..'\u06FF' || it in '\u0750'..'\u077F' || it in '\u08A0'..'\u08FF' ||
            it in '\uFB50'..'\uFDFF' || it in '\uFE70'..'\uFEFF'
    }

    /** Calls onReady(appId, appKey) in scope once both are known (at once if they are). */
    fun fetchCredentials(scope: CoroutineScope, onReady: (String, String) -> Unit) {
        scope.launch {
            val (id, key) = credentials.first { it.first != null && it.second != null }
            onReady(id!!, key!!)
        }
    }

    /** Resets the scan and chip store; the credentials stay. */
    fun clear() {
        dg1 = null; dg2 = null; dg3 = null; dg4 = null; dg5 = null; dg6 = null
        croppedImageBytes = null; croppedImage = null
        mrzLine1 = ""; mrzLine2 = null; holderName = null; issuingCountry = null; documentType = null
        documentNumber = null; dateOfBirth = null; expiryDate = null; nationality = null; gender = null
        mala2aaVerified = null
    }

    @JvmStatic
    fun getInstance(): AppServices = this

    @JvmStatic
    fun getSession(): AppServices = this

    @get:JvmName("livenessSession")
    val session: LivenessSession = LivenessSession()

    /** A chip name value: `\u` escapes decoded, '<' fillers made spaces. */
    fun decodeName(s: String): String =
        (UnicodeDecoder.decode(s) ?: s).replace('<', ' ').trim().replace(Regex("\\s+"), " ")

    /** Reverses encodeField; null when s is not such a value. */
    fun decodeField(s: String): String? = try {
        String(Base64.decode(s, Base64.NO_WRAP), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }

    fun encodeField(s: String): String = Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** The ISO country of the network or SIM, else of the default locale; null if none. */
    fun countryCode(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return listOf(tm?.networkCountryIso, tm?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrBlank() }?.uppercase(Locale.ROOT)
    }

    /** A stable id of this device model and build, made from its build properties. */
    fun deviceId(): String = UUID.nameUUIDFromBytes(
        listOf(Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT)
            .joinToString("|").toByteArray()
    ).toString()
}
