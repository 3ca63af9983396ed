package rentabex.verify.sdk.model

/** The backend's reading of an uploaded image. */
data class ScanData(
    val message: String?,
    val fileId: String? = null,
    val format: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val size: Long? = null
)
