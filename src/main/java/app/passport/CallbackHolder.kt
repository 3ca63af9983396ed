package app.passport

/** Joins the SDK manager (VerifySdkManagerImpl) and the liveness screen. */
object CallbackHolder {
    /** Set by the liveness screen: plays the completion animation, then runs the given block. */
    var playAnimationCallback: ((() -> Unit) -> Unit)? = null

    /** The manager's name for [playAnimationCallback]. */
    val completionHandler: ((() -> Unit) -> Unit)? get() = playAnimationCallback

    /** Copied by the liveness screen into the manager's verificationFlowCallback; told each verdict. */
    var flowCallback: ((Boolean) -> Unit)? = null
}
