package app.core

/** Decodes literal `\uXXXX` escapes (as chip data carries them) into the characters they name. */
object UnicodeDecoder {
    private val escape = Regex("""\\u([0-9a-fA-F]{4})""")
    private val malformed = Regex("""\\u(?![0-9a-fA-F]{4})""")

    /** Throws IllegalArgumentException on a `\u` not followed by four hex digits. */
    fun decode(value: String): String? {
        require(!malformed.containsMatchIn(value)) { "Malformed \\uXXXX encoding: $value" }
        return escape.replace(value) { it.groupValues[1].toInt(16).toChar().toString() }
    }
}
