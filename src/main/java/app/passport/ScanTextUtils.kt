package app.passport

/** Strips OCR noise from MRZ fields. */
object ScanTextUtils {
    /** Keeps only the letters and '<' fillers, upper-cased. */
    fun cleanLetters(s: String): String = s.uppercase().filter { it in 'A'..'Z' || it == '<' }

    /** Keeps only the digits. */
    fun cleanDigits(s: String): String = s.filter { it in '0'..'9' }
}
