package rentabex.verify.sdk.model

/** Chip data of the document, one field per data-group value (see NfcDataReader.buildNfc). */
data class NFC(
    val telephone: String,
    val phoneNumber: String,
    val custodyInformation: String,
    val permanentAddress: String,
    val issueDate: String,
    val photoIcon: String,
    val primaryName: String,
    val optionalData: String,
    val documentLifeCycle: String,
    val nationality: String,
    val observedGender: String,
    val dateOfChange: String,
    val equipmentNumber: String,
    val optionalDataTwo: String,
    val placeOfBirth: String,
    val secondaryName: String,
    val titleStatus: String,
    val expiryDate: String,
    val signature: String,
    val arabicSpecific: String,
    val faceIsArabic: String
)
