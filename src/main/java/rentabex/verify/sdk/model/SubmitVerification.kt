package rentabex.verify.sdk.model

/** The submit request body; same JSON names as DocumentVerification. */
data class SubmitVerification(
    val activeLivenessImage: String? = null,
    val passiveLivenessImage: String? = null,
    val scan: Scan? = null,
    val nfc: NFC? = null,
    val metadata: SubmitVerificationMetadata? = null,
    val documentType: String? = null
)
