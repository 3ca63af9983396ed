/*
 * Wraps one verification as a message plus optional data; in VerificationData only result has a
 * default (false), and every other field is nullable.
 */
package rentabex.verify.sdk.model

data class VerificationResponse(val message: String?, val data: VerificationData?)

/** A verification as the backend stores it. */
data class VerificationData(
    val verificationId: String?,
    val documentId: String?,
    val status: String?,
    val result: Boolean = false,
    val problemSeverity: String?,
    val verification: SubmitVerification?
)
