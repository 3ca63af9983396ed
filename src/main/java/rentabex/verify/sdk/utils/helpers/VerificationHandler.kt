package rentabex.verify.sdk.utils.helpers

import rentabex.verify.sdk.model.DocumentVerification

/** Sends a built verification to the backend. */
interface VerificationHandler {
    fun submitVerification(verification: DocumentVerification)

    fun failedArtifactsVerification(verification: DocumentVerification)
}
