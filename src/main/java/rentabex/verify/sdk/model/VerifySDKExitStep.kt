package rentabex.verify.sdk.model

/** The step at which the user left the SDK flow. */
enum class VerifySDKExitStep { LivenessCancelled }
