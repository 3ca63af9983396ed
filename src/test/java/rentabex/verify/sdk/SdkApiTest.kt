/*
 * Checks the SDK's public calls against the local HTTP backend that SdkTestBase starts for each
 * test. Initialization is checked first: the project config and token kept after login, the stored
 * language, and each AuthCallback called once. Then submit, lookup and failed-artifact records are
 * checked, with the answers read from the view model's verificationResult LiveData. Finally,
 * verify's per-call listeners and its immediate refusals are checked.
 */
package rentabex.verify.sdk

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerifySDKCallback
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.utils.SdkConfig

class SdkApiTest : SdkTestBase() {

    /**
     * Reads the language that initialize stored in the "sp" preferences, or null if none was
     * written.
     */
    private fun storedLocale() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("sp", Context.MODE_PRIVATE).getString("preferred_locale", null)

    @Test
    fun initializeTakesTheProjectConfigAndKeepsTheToken() {
        // Changed before login, so a false isOcrEnabled shows that SdkConfig takes the value from
        // the login's sdkConfig and not from a default.
        backend.config.isOcrEnabled = false
        val (ok, message) = initialize(language = "AR")
        assertTrue(ok)
        assertEquals("Login successful", message)
        assertEquals(SDKStatus.INITIALIZED, SdkConfig.sdkStatus)
        assertFalse(SdkConfig.isOcrEnabled)
        // These values are expected to match the first client's project config in clients.json,
        // because the backend returns it unchanged at login.
        assertTrue(SdkConfig.isActiveLiveNessEnabled)
        assertEquals(3, SdkConfig.nfcMaximumRetries)
        assertEquals("localhost", SdkConfig.callbackHost)
        assertEquals("stub-project", SdkConfig.projectId)
        assertTrue(SdkConfig.registerToken!!.isNotEmpty())
        // "AR" is passed in and "ar" is stored, so the language code is lower-cased before it is
        // saved.
        assertEquals("ar", storedLocale())
    }

    @Test
    fun wrongSecretIsRefusedAndUnknownLanguageFallsBackToEnglish() {
        val (ok, message) = initialize(secret = "wrong", language = "fr")
        // The backend finds no client with this key and secret, answers 401, and its message
        // reaches the AuthCallback word for word.
        assertFalse(ok)
        assertEquals("Invalid SDK key or secret", message)
        assertEquals(SDKStatus.FAILED, SdkConfig.sdkStatus)
        // "fr" is not accepted, so "en" is stored in its place.
        assertEquals("en", storedLocale())
    }

    @Test
    fun eachInitializeHearsItsOwnLoginOnce() {
        assertTrue(initialize().first)
        assertEquals(false to "Invalid SDK key or secret", initialize(secret = "wrong"))
        assertEquals(SDKStatus.FAILED, SdkConfig.sdkStatus)
        assertTrue(initialize().first)
    }

    @Test
    fun callbackPropertyHoldsTheHostListener() {
        val listener = object : VerifySDKCallback { override fun onSDKExit(step: VerifySDKExitStep) {} }
        sdk.callback = listener
        // Compared with === because the SDK must keep the same object, not a copy.
        assertTrue(sdk.callback === listener)
        sdk.callback = null
        assertNull(sdk.callback)
    }

    @Test
    fun submittedVerificationIsReadBackById() {
        initialize()
        var submitted: ScanDocumentResult.ScanDocumentResponse? = null
        // The submit answer reaches the verify observer only through the screens; read it on the view model.
        val viewModel = org.koin.core.context.GlobalContext.get().get<t.VerificationViewModel>()
        // observeForever needs no lifecycle owner, so the LiveData delivers values even though no
        // activity is running.
        viewModel.verificationResult.observeForever { if (it is ScanDocumentResult.ScanDocumentResponse) submitted = it }
        sdk.submitVerification(DocumentVerification(activeLivenessImage = "aGVsbG8=", metadata = metadata()))
        idleUntil { submitted != null }
        assertTrue(submitted!!.result)

        var found: ScanDocumentResult.GetScanResultResponse? = null
        sdk.getVerificationResult(submitted!!.verificationId!!) { found = it }
        idleUntil { found != null }
        assertTrue(found!!.result)
        assertEquals("aGVsbG8=", found!!.verification!!.activeLivenessImage)
        // The backend stores the whole request body under "verification", so the image string and
        // metadata come back unchanged; 23.6 is the latitude from metadata().
        assertEquals(23.6, found!!.verification!!.metadata!!.location.latitude, 0.0)

        found = null
        sdk.getVerificationResult("missing") { found = it }
        idleUntil { found != null }
        assertFalse(found!!.result)
        // An unknown id makes the backend answer 404, and the SDK reports this as result false
        // with the backend's message.
        assertEquals("No verification with id missing", found!!.message)
    }

    @Test
    fun submitWithoutImagesIsRefusedByTheBackend() {
        initialize()
        var answer: ScanDocumentResult.ScanDocumentResponse? = null
        val viewModel = org.koin.core.context.GlobalContext.get().get<t.VerificationViewModel>()
        viewModel.verificationResult.observeForever { if (it is ScanDocumentResult.ScanDocumentResponse) answer = it }
        sdk.submitVerification(DocumentVerification(metadata = metadata()))
        idleUntil { answer != null }
        assertFalse(answer!!.result)
        // Metadata is present, so this is the only problem the backend finds and no "; " separator
        // appears in the message.
        assertEquals("an active or passive liveness image is required", answer!!.description)
    }

    @Test
    fun failedArtifactsAreRecordedWithTheToken() {
        initialize()
        // The backend checks the Bearer token first, so this record is stored only if the token
        // from initialize was sent.
        sdk.failedArtifactsVerification(DocumentVerification(metadata = metadata()))
        idleUntil { backend.verifications.isNotEmpty() }
        // single() also asserts that exactly one record was stored.
        assertEquals("failed_artifacts", backend.verifications.values.single().get("status").asString)
    }

    @Test
    fun eachVerifyHearsOnlyItsOwnAnswer() {
        initialize()
        // Calls onEnd at once, so verify's listener runs when the result is set and does not wait
        // for an animation.
        app.passport.CallbackHolder.playAnimationCallback = { onEnd -> onEnd() } // the screen's animation, at once
        val viewModel = org.koin.core.context.GlobalContext.get().get<t.VerificationViewModel>()
        val first = mutableListOf<String?>()
        val second = mutableListOf<String?>()
        sdk.verify(DocumentType.OMAN_ID) { first += it.verificationId }
        // Setting the LiveData directly on the main thread delivers the value before the next line
        // runs.
        viewModel.verificationResult.value = ScanDocumentResult.ScanDocumentResponse(true, "", "", "v1")
        sdk.verify(DocumentType.OMAN_ID) { second += it.verificationId }
        viewModel.verificationResult.value = ScanDocumentResult.ScanDocumentResponse(true, "", "", "v2")
        // Cleared so the instant callback does not carry over into other tests.
        app.passport.CallbackHolder.playAnimationCallback = null
        assertEquals(listOf("v1"), first)
        assertEquals(listOf("v2"), second)
    }

    @Test
    fun verifyAnswersAtOnceForOtherAndBeforeInitialize() {
        val answers = mutableListOf<ScanDocumentResult.ScanDocumentResponse>()
        // No initialize has run, so each answer arrives synchronously, without idling.
        sdk.verify(DocumentType.OTHER) { answers += it }
        sdk.verify(DocumentType.OMAN_ID) { answers += it }
        assertEquals(listOf("Invalid document type", "Failed to initialize SDK"), answers.map { it.description })
        assertTrue(answers.none { it.result })
        var lookup: ScanDocumentResult.GetScanResultResponse? = null
        sdk.getVerificationResult("v1") { lookup = it }
        // Before initialize, the lookup is refused at once without contacting the backend.
        assertEquals(false to "Failed to initialize SDK", lookup?.result to lookup?.message)
    }
}
