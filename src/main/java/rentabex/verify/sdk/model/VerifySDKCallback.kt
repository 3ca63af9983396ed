package rentabex.verify.sdk.model

/** SDK events for the host app. */
fun interface VerifySDKCallback {
    fun onSDKExit(step: VerifySDKExitStep)
}
