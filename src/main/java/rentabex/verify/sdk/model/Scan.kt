package rentabex.verify.sdk.model

/** Values read from the document scan (see NfcDataReader.buildScan). */
data class Scan(
    val rawData: String,
    val mrz: String,
    val issuing: String,
    val number: String,
    val name: String,
    val lastName: String,
    val firstName: String,
    val dob: String,
    val gender: String,
    val expiryDate: String
)
