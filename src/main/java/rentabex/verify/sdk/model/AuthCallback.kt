package rentabex.verify.sdk.model

/** Receives the outcome of VerifySDKManager.initialize. */
fun interface AuthCallback {
    fun initializeResponse(isSuccess: Boolean, message: String?)
}
