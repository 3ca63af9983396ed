/*
 * Extracts passport holder data from camera text by finding the two lines of a machine readable
 * zone. processTextBlocks is called with each frame's text blocks and fills mrzLine1 and
 * holderName once each, writing the raw lines and name details to the session. publishResult then
 * cuts the fields from the stored data line, writes them to scanDocument and the session, and
 * reports progress through scanActive and scanComplete. The two fields persist across frames until
 * a successful publish clears them, so different frames can supply each line. The helper functions
 * repair common recognition errors in the lines.
 */
package mrz.scan

import android.content.Context
import app.passport.ScanTextUtils
import camera.CameraLiveData
import com.google.mlkit.vision.text.Text
import app.core.AppServices
import core.DocumentInfo
import logging.Logger
import java.util.Locale
import java.util.regex.Pattern
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R

class MrzProcessor(
    private val cameraXLiveData: CameraLiveData,
    private val scanDocument: DocumentInfo,
    private val context: Context
) {

    private val logger = Logger(MrzProcessor::class.java.simpleName)
    private var mrzLine1 = ""   // Line 1: ID + nationality + birthdate + sex + expiry
    private var holderName = "" // Line 2: Name+Surname
    private var notPassport = false

    /**
     * Does nothing unless the selected document type equals the e-passport string (ignoring case)
     * and at least one of the two lines is still missing. documentType must be set, because a null
     * value throws before any try is reached.
     */
    fun processTextBlocks(blocks: List<Text.TextBlock>) {
        if (cameraXLiveData.documentType.value!!.equals(context.getString(R.string.e_passport), ignoreCase = true)
            && (mrzLine1.isEmpty() || holderName.isEmpty())) {
            // fetch mrz details if the document is an e-passport
            for (block in blocks) {
                for (line in block.lines) {
                    for (element in line.elements) {
                        // Only elements longer than 30 characters are tried, which also keeps the
                        // substring at 10..13 in range.
                        if (element.text.length > 30) {
                            // Each element has its own try, so an element that fails is printed
                            // and the loop moves on to the next one.
                            try {
                                // Nationality code: read zeros as the letter O
                                var result = element.text.replace(
                                    element.text.substring(
                                        10, 13
                                    ), element.text.substring(10, 13).replace("0", "O")
                                )
                                // Any '«' is read as the '<' filler.
                                result = result.replace("«", "<")
                                // A data line keeps its second character: it belongs to the
                                // document number.
                                val dataLine = result.uppercase(Locale.ROOT)
                                result = normalizeMrzPrefix(result)
                                // The data line pattern totals 44 characters: document number 9,
                                // check digit, nationality 3, birth date 6, check digit, sex,
                                // expiry 6, check digit, optional data 14 and two final digits.
                                // Because matches() needs the whole string, only a complete line
                                // is accepted.
                                val dataLinePattern =
                                    Pattern.compile("^[A-Z0-9<]{9}[0-9][A-Z<]{3}[0-9]{6}[0-9]{1}[MFX<][0-9]{6}[0-9]{1}[A-Z0-9<]{14}[0-9<][0-9]$")
                                // With matches() the name line must also be exactly 44 characters:
                                // a letter, a second character, three for the issuing country,
                                // then 39 for the name.
                                val nameLinePattern = Pattern.compile("([A-Z]{1})([A-Z0-9<]{1})([A-Z<]{3})([A-Z0-9<]{39})")
                                val dataLineMatcher = dataLinePattern.matcher(dataLine)
                                val nameLineMatcher =
                                    nameLinePattern.matcher(result.uppercase(Locale.ROOT))

                                logger.d("read text: ${element.text.length} Matcher1: ${nameLineMatcher.matches()} Matcher2: ${dataLineMatcher.matches()}   ${dataLineMatcher.find()}\n${result.uppercase(Locale.ROOT)}\n$mrzLine1   $holderName")

                                // Only the first matching data line is kept, and later frames
                                // cannot replace it until publishResult clears it.
                                if (dataLineMatcher.matches() && mrzLine1.isEmpty()) {
                                    mrzLine1 = fixFillerK(dataLine)
                                    AppServices.getSession().mrzLine1 = mrzLine1.replace("«", "<")
                                }

                                if (nameLineMatcher.matches() && holderName.isEmpty()) {

                                    // Only passport lines (document code 'P') are accepted
                                        if ((result[0].isLetter() && result[0].uppercaseChar() != 'P')) {
                                        // A name line from a document other than a passport stops
                                        // scanning and returns at once, so the remaining blocks
                                        // are not read.
                                        notPassport = true
                                        cameraXLiveData.scanActive.value = false
                                        return
                                    } else {
                                        notPassport = false
                                        // fixFillerK runs on the uppercased line, so only a 'K'
                                        // between fillers changes, and the length stays 44.
                                        val normalized = fixFillerK(result.uppercase(Locale.ROOT))

                                        // Read digits as the letters they resemble
                                        val corrected = correctDigitsToLetters(normalized)

// First: drop an uppercase letter that follows three or more '<', keeping the fillers as the gap
                                        val collapsedLetter = corrected.replace(Regex("(<{3,})[A-Z]"), "$1")

// Pad right with '<' if shorter than 44
                                        val paddedLine = if (collapsedLetter.length < 44) {
                                            // The matched line is 44 characters and the earlier
                                            // steps keep its length, so only letters dropped by
                                            // the collapse step shorten it, and the padded line is
                                            // always 44 long. For example, '<<<<K' at the end
                                            // becomes '<<<<', and one '<' is added back.
                                            collapsedLetter.padEnd(44, '<')
                                        } else {
                                            collapsedLetter
                                        }

// Store result
                                        AppServices.getSession().mrzLine2 =
                                            paddedLine.uppercase(Locale.ROOT)

// Extract full name portion (after 5 characters, before last character)
                                        val namePart = paddedLine.substring(5, paddedLine.length - 1)

// Replace '<' with space, keep the name words, then lowercase
                                        val cleanName = correctDigitsToLetters(collapseNameSpaces(namePart.replace("<", " "))
                                            .lowercase())
                                            .uppercase()

                                        // The name is the 38 characters between the country code
                                        // and the last character, with fillers turned into spaces
                                        // and the text cut at the first gap of more than three
                                        // characters. For example, 'SMITH<<JOHN<<<<<<' becomes
                                        // 'SMITH JOHN'.
                                        holderName = cleanName

// Extract issuing country code
                                        val issuingCountry = paddedLine.substring(2, 5)

// Update AppServices
                                        AppServices.getSession()
                                            .holderName = holderName.trim { it <= ' ' }
                                        // Fillers are removed from the country code, so 'D<<' is
                                        // stored as 'D'.
                                        AppServices.getSession().issuingCountry =
                                            issuingCountry.replace("<", "")
                                        // Any accepted name line marks the document as an
                                        // international passport.
                                        AppServices.getSession().documentType =
                                            DocumentType.INTERNATIONAL_PASSPORT.displayName
                                    }
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every path ends with scanActive false. When MRZ is disabled in the SDK config, the scan
     * counts as complete without reading anything.
     */
    fun publishResult() {
        if (!SdkConfig.isMrzEnabled()
            ) {
            cameraXLiveData.scanComplete.value = true
            cameraXLiveData.scanActive.value = false
            return
        }

        // Without a stored name line there is nothing to publish, and scanComplete is left unset.
        if (AppServices.getSession().mrzLine2.isNullOrEmpty()) {
            cameraXLiveData.scanActive.value = false
            return
        }
        // Both lines must have been read by this processor. Otherwise scanning stops, and the
        // partial values stay for later frames.
        if (mrzLine1.isNotEmpty() && holderName.isNotEmpty()) {
            // mrzLine1 is always 44 characters, because the pattern matched and fixFillerK keeps
            // the length, so these offsets are in range. They are 0..9 document number, 10..13
            // nationality, 13..19 birth date, 20 sex and 21..27 expiry, and they skip the check
            // digits at 9 and 19.
            val documentNumber = mrzLine1.substring(0, 9)
            val nationalityCode = mrzLine1.substring(10, 13)
            val dateOfBirth = mrzLine1.substring(13, 19)
            val gender = mrzLine1.substring(20, 21)
            // The raw expiry is placed in the live data first, and then replaced with its cleaned
            // form below.
            cameraXLiveData.expiryDate.value = mrzLine1.substring(21, 27)
            // CLEAN UP MRZ
            val cleanNationality: String = ScanTextUtils.cleanLetters(nationalityCode)
            val cleanDateOfBirth: String = ScanTextUtils.cleanDigits(dateOfBirth)
            val cleanGender = ScanTextUtils.cleanLetters(gender)
            cameraXLiveData.expiryDate.value = ScanTextUtils.cleanDigits(cameraXLiveData.expiryDate.value.toString())

            // RETRIEVE FINAL RESULT
            if (documentNumber.replace("O", "0").isEmpty() || cleanDateOfBirth.isEmpty()
                || cameraXLiveData.expiryDate.value!!.isEmpty()
                || cleanNationality.isEmpty() || cleanGender.isEmpty()
            ) {
                cameraXLiveData.scanActive.value = false
                return
            }

            // In the document number every letter O is read as the digit zero.
            scanDocument.documentNumber = documentNumber.replace("O", "0")
            scanDocument.dateOfBirth = cleanDateOfBirth
            scanDocument.expiryDate = cameraXLiveData.expiryDate.value
            AppServices.getSession().documentNumber = documentNumber.replace("O", "0")
            AppServices.getSession().dateOfBirth = cleanDateOfBirth
            AppServices.getSession().expiryDate = cameraXLiveData.expiryDate.value

            AppServices.getSession().nationality = cleanNationality.replace("<", "")
            AppServices.getSession().gender = cleanGender
            // END
            cameraXLiveData.scanComplete.value = true
            cameraXLiveData.scanActive.value = false
            // Clearing both lines lets the next scan start again from fresh frames.
            mrzLine1 = ""
            holderName = ""
        } else {
            cameraXLiveData.scanActive.value = false
        }
    }

    /**
     * Reads a 'K' or 'C' at the second position as the '<' filler.
     */
    fun normalizeMrzPrefix(input: String): String {
        // Only the second character is checked, so 'PKUTO' becomes 'P<UTO'. It is applied only to
        // the name line, since the data line keeps its second character.
        if (input.length >= 2 && listOf('K', 'k', 'C', 'c').contains(input[1])) {
            return input.substring(0, 1) + "<" + input.substring(2)
        }
        return input
    }

    /**
     * Joins the name words with single spaces and stops at the first gap
     * of more than three characters in the original text.
     */
    fun collapseNameSpaces(input: String): String {
        val words = input.trim().split(Regex("\\s+"))
        val builder = StringBuilder()
        for (i in words.indices) {
            if (i > 0) {
                // The gap is measured in the original text using the first occurrence of each
                // word. For example, in 'SMITH  JOHN      X', JOHN has a gap of 7-0-5=2 and is
                // kept, while X has 17-7-4=6 and ends the name, giving 'SMITH JOHN'.
                val gap = input.indexOf(words[i]) - input.indexOf(words[i - 1]) - words[i - 1].length
                if (gap > 3) break
                builder.append(" ")
            }
            builder.append(words[i])
        }
        return builder.toString().trim()
    }

    /**
     * Only convert to '<' if the K is between valid MRZ filler characters
     * Keeps names like PAKISTAN untouched
     */
    fun fixFillerK(input: String): String {
        val builder = StringBuilder()
        for (i in input.indices) {
            // A K changes only when both neighbours in the input are '<', 'K' or 'C'. Neighbours
            // are read from the input, not the output, so '<KK<' becomes '<<<<', while 'PAKISTAN'
            // and a K at either end stay unchanged.
            if (input[i] == 'K') {
                val prev: Char? = if (i > 0) input[i - 1] else null
                val next: Char? = if (i < input.length - 1) input[i + 1] else null
                if ((prev == '<' || prev == 'K' || prev == 'C') && (next == '<' || next == 'K' || next == 'C')) {
                    builder.append('<')
                } else {
                    builder.append('K')
                }
            } else {
                builder.append(input[i])
            }
        }
        return builder.toString()
    }

    /**
     * Corrects common confusions in the surname/holder name portion.
     */
    fun correctDigitsToLetters(input: String): String {
        // Each character maps to exactly one character, so the length is kept. Both '6' and '9'
        // become 'G', and characters not in the map pass through.
        val map = mapOf(
            '1' to 'I',
            '0' to 'O',
            '5' to 'S',
            '8' to 'B',
            '6' to 'G',
            '2' to 'Z',
            '9' to 'G'
        )

        return input.map { map[it] ?: it }.joinToString("")
    }

}
