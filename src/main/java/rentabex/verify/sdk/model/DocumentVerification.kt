package rentabex.verify.sdk.model

/**
 * What the SDK submits. The JSON names must stay those of SubmitVerification: the request model
 * is made from this one by a JSON round trip. Images are Base64 JPEG.
 */
data class DocumentVerification(
    val activeLivenessImage: String? = null,
    val passiveLivenessImage: String? = null,
    val scan: Scan? = null,
    val nfc: NFC? = null,
    val metadata: MetaDataModel? = null,
    val documentType: String? = null
)
