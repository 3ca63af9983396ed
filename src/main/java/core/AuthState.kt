package core

/** Outcome of a verification call (VerificationRepository, SubmitVerificationTask). */
sealed class AuthState

data class ErrorResult(val message: String?) : AuthState()

/** body is the parsed response: VerificationResponse, UploadFileResponse or ScanData. */
data class InitSuccessState(val body: Any) : AuthState()
