package rentabex.verify.sdk

import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerifySDKCallback
import rentabex.verify.sdk.model.VerifySdkEnvironment
import rentabex.verify.sdk.utils.helpers.VerificationHandler

interface VerifySDKManager : VerificationHandler {
    companion object {
        /**
         * Volatile so a thread reading outside the lock sees the fully built instance rather than
         * a stale null.
         */
        @Volatile
        private var instance: VerifySDKManager? = null

        /**
         * Any failure to create the instance, including a missing no-arg constructor, is rethrown
         * as IllegalStateException with the cause attached.
         */
        private fun createImplementation(): VerifySDKManager {
            return try {
                VerifySdkManagerImpl::class.java
                    .getDeclaredConstructor()
                    .newInstance()
            } catch (e: Exception) {
                throw IllegalStateException("Failed to initialize VerifySDK implementation", e)
            }
        }

        /**
         * To Get The SDK Manager Instance
         */
        fun getInstance(): VerifySDKManager {
            // The lock is taken only while no instance exists. The second check inside it stops
            // two threads that both passed the first check from each building one.
            return instance ?: synchronized(this) {
                instance ?: createImplementation().also { instance = it }
            }
        }
    }

    /**
     *  To Initialize The SDK With User & Pass Credentials
     *
     *   @param[languageType] - Defines Arabic or English
     *   @param[extraData] -  can contain any type of additional user params like a name or age etc...
     *   @param[callback] - to return if the request is Success or Failed
     */
    fun initialize(
        sdkKey: String,
        sdkSecret: String,
        languageType: String = "",
        extraData: ExtraData? = null,
        callback: AuthCallback
    )

    /**
     *  @param[env] - Defines Production OR Staging Env
     */
    fun setEnvironment(env: VerifySdkEnvironment = VerifySdkEnvironment.Production)

    /**
     *
     *  callback For The SDK To Fires The Result After Taking The CardVerification
     */
    var callback: VerifySDKCallback?

    /**
     * @param[documentType] - The Type Of Document
     * @param[callback] - To Return The Result Of The Request If Success or Failed
     */
    fun verify(
        documentType: DocumentType = DocumentType.OMAN_ID,
        callback: (ScanDocumentResult.ScanDocumentResponse) -> Unit
    )

    /**
     *  To Get The Result OF Passed VerificationId
     *  @param[verificationId] - NonNull
     *  @param[callback] - To Return The Result Of The Request If Success or Failed
     */
    fun getVerificationResult(
        verificationId: String,
        callback: (ScanDocumentResult.GetScanResultResponse) -> Unit
    )

    override fun submitVerification(verification: DocumentVerification)

    override fun failedArtifactsVerification(verification: DocumentVerification)
}
