package rentabex.verify.sdk.model

sealed class ScanDocumentResult {
    /** The backend's verdict on a submitted verification. */
    data class ScanDocumentResponse(
        val result: Boolean,
        val description: String,
        val problemSeverity: String,
        val verificationId: String? = null
    ) : ScanDocumentResult()

    /** A stored verification looked up by id; on failure result is false and message says why. */
    data class GetScanResultResponse(
        val result: Boolean,
        val verificationId: String?,
        val status: String?,
        val verification: SubmitVerification?,
        val message: String?
    ) : ScanDocumentResult()
}
