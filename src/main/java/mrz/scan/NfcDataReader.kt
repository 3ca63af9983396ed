package mrz.scan

import android.content.Context
import android.widget.Toast
import app.core.AppServices
import core.DocumentInfo
import app.core.UnicodeDecoder
import app.liveness.LivenessViewState
import app.nfc.NfcGroupFive
import app.nfc.NfcGroupFour
import app.nfc.NfcGroupOne
import app.nfc.NfcGroupSix
import app.nfc.NfcGroupThree
import app.nfc.NfcGroupTwo
import java.util.Locale
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan

class NfcDataReader(
    val skipNfcLiveNessLiveData: LivenessViewState,
    val context: Context
) {

    /**
     * Returns null only when an exception is thrown. Absent data groups do not cause null; they
     * only leave their fields empty.
     */
    fun buildNfc(): NFC? {
        try {
            val state = AppServices.getInstance()

            /* ---------------- Raw NFC groups ---------------- */

            val g1 = state.dg1?.let { NfcGroupOne(it) }
            // A group object is created only when its raw data exists. A null group makes every
            // field taken from it fall back to "".
            val g2 = state.dg2?.let { NfcGroupTwo(it) }
            val g3 = state.dg3?.let { NfcGroupThree(it) }
            val g4 = state.dg4?.let { NfcGroupFour(it) }
            val g6 = state.dg6?.let { NfcGroupSix(it) }
            val g5 = state.dg5?.let { NfcGroupFive(it) }

            /* ---------------- Unicode normalization ---------------- */

            fun decodeUnicode(value: String?): String {
                // Null or empty input gives "". Text starting with a literal backslash-u goes to
                // UnicodeDecoder, and a null result becomes "". Anything else is returned
                // unchanged, so "ABC" stays "ABC".
                if (value.isNullOrEmpty()) return ""
                return if (value.startsWith("\\u")) {
                    UnicodeDecoder.decode(value) ?: ""
                } else { value }
            }

            /* ---------------- Field mapping ---------------- */

            val optionalData            = decodeUnicode(g1?.optionalData)
            val optionalDataTwo         = decodeUnicode(g2?.optionalDataTwo)
            val primaryName             = decodeUnicode(g3?.primaryName)
            // Arabic text that is not \u-escaped is dropped
            val secondaryName           = g3?.secondaryName?.let {
                // Unlike decodeUnicode, unescaped text that isArabic reports as Arabic becomes "",
                // while other text is kept. A null decode result ends up as "" through the elvis
                // operator.
                if (it.startsWith("\\u")) {
                    UnicodeDecoder.decode(it)
                } else {
                    if (AppServices.getInstance().isArabic(it)) "" else it
                }
            } ?: ""
            val titleStatus             = decodeUnicode(g3?.titleStatus)        // DG3
            val permanentAddress= decodeUnicode(g3?.permanentAddress)

            // These fields are only null-defaulted and never Unicode-decoded.
            val telephone               = g2?.telephone ?: ""
            val phoneNumber             = g3?.phoneNumber ?: ""
            val custodyInformation      = g3?.custodyInformation ?: ""

            val issueDate               = g5?.issueDate ?: ""
            val documentLifeCycle       = g1?.documentLifeCycle ?: ""
            val nationality             = g1?.nationality ?: ""
            // decodeName is applied only to observedGender, equipmentNumber, arabicSpecific and
            // faceIsArabic.
            val observedGender          = g1?.observedGender?.let { AppServices.decodeName(it) } ?: ""
            val equipmentNumber         = g1?.equipmentNumber?.let { AppServices.decodeName(it) } ?: ""
            val placeOfBirth            = g5?.placeOfBirth ?: ""
            val expiryDate              = g5?.expiryDate ?: ""

            val arabicSpecific          =g3?.arabicSpecific?.let { AppServices.decodeName(it) } ?: ""
            val dateOfChange            = g4?.dateOfChange ?: ""
            val signature               = g6?.signature ?: ""
            val photoIcon               = g6?.photoIcon ?: ""
            // From here every value is a non-null string. NFC receives them positionally, so the
            // argument order below must match its constructor, not the DG grouping.
            val faceIsArabic            = g4?.faceIsArabic?.let { AppServices.decodeName(it) } ?: ""

            /* ---------------- Construct ---------------- */
            return NFC(
                telephone,            // DG2
                phoneNumber,          // DG3
                custodyInformation,   // DG3
                permanentAddress,     // DG3
                issueDate,            // DG5
                photoIcon,            // DG6
                primaryName,          // DG3
                optionalData,         // DG1
                documentLifeCycle,    // DG1
                nationality,          // DG1
                observedGender,       // DG1
                dateOfChange,         // DG4
                equipmentNumber,      // DG1
                optionalDataTwo,      // DG2
                placeOfBirth,         // DG5
                secondaryName,        // DG3
                titleStatus,          // DG3
                expiryDate,           // DG5
                signature,            // DG6
                arabicSpecific,       // DG3
                faceIsArabic          // DG4
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // The error is shown as a long toast with the exception message, and buildNfc then
            // returns null.
            Toast.makeText(
                context,
                "Error creating NFC data: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
            return null
        }
    }


    /* ---------------- Scan builder ---------------- */

    companion object {

        @JvmStatic
        fun buildScan(rawPassportData: List<String>): Scan {
            // rawData joins the lines with newlines, so ["L1","L2"] becomes "L1\nL2", and an empty
            // list gives "".
            val state = AppServices.getInstance()
            val docInfo = DocumentInfo.getInstance()

            // --- Raw + simple fields ---
            val rawData      = rawPassportData.joinToString("\n")
            // All '<' filler characters are removed rather than replaced, so "SMITH<<JOHN" becomes
            // "SMITHJOHN".
            val mrz          = state.mrz?.replace("<", "") ?: ""
            val issuing      = state.issuingCountry ?: ""

            // --- Encoded fields (AppServices helper handles decoding) ---
            val number = docInfo.encodedNumber?.let(AppServices::decodeField) ?: ""
            // Number and name both come from DocumentInfo and are decoded with
            // AppServices.decodeField, giving "" when the encoded value is absent.
            val name   = docInfo.encodedName?.let(AppServices::decodeField) ?: ""

            // --- Direct state mappings ---
            val lastName    = state.surname ?: ""
            val firstName   = state.givenNames ?: ""
            val dob         = state.dateOfBirth ?: ""
            val expiryDate  = state.expiryDate ?: ""

            // --- Gender normalization ---
            @Suppress("DEPRECATION")
            val genderRaw = state.gender?.uppercase(Locale.ROOT)
            // Uses the same mapping as MetaDataCollector: "f" becomes "Female", and anything other
            // than M or F becomes "".
            val gender = when (genderRaw) {
                "M" -> "Male"
                "F" -> "Female"
                else -> ""
            }

            return Scan(
                rawData,
                mrz,
                issuing,
                number,
                name,
                lastName,
                firstName,
                dob,
                gender,
                expiryDate,
            )
        }
    }
}
