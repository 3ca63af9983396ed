/*
 * Runs the liveness flow from verify to the backend submission, using Robolectric activities
 * driven step by step. The @Before setup loads Lottie compositions synchronously, pauses
 * Choreographer frames, clears the session images and supplies a granted GPS fix. startRun opens
 * MainScreen, the optional instructions and SkipNfcLiveNessActivity in order, each from the intent
 * the previous screen started. capture answers the screen's LiveNessActivity request and reports
 * whether another capture was requested. The tests cover success, retries, a refused submission
 * and the theming of the instructions screen.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.TextView
import app.core.AppServices
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import rentabex.verify.sdk.SdkTestBase
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerifySDKCallback
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.ui.theme.AppTheme
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R
import java.time.Duration
import java.util.concurrent.Executor

class LivenessFlowTest : SdkTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read on each use; the images the screen sends come from this session state.
     */
    private val session get() = AppServices.session.state()
    /**
     * Saved so restore() can put Lottie's executor back after the test.
     */
    private val executor = LottieTask.EXECUTOR
    private lateinit var screen: SkipNfcLiveNessActivity
    private var answer: ScanDocumentResult.ScanDocumentResponse? = null
    /**
     * Stays -1 until the host listener runs; the listener then records the scan-complete
     * animation's frame at that moment.
     */
    private var frameAtAnswer = -1

    @Before
    fun livenessProject() {
        // A direct executor runs each Lottie task on the calling thread.
        LottieTask.EXECUTOR = Executor(Runnable::run) // compositions load at once
        // Windows shown, so Lottie drawables are visible and play; frames come only as the clock moves.
        System.setProperty(VISIBLE, "true")
        ShadowChoreographer.setPaused(true)
        // Clears images left in the process-wide session by an earlier test.
        session.reset()
        backend.config.isOcrEnabled = false
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // This fix is expected to appear as the submitted metadata location, 23.58 by 58.41.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.58; longitude = 58.41; time = System.currentTimeMillis()
        })
    }

    @After
    fun restore() {
        System.clearProperty(VISIBLE)
        ShadowChoreographer.setPaused(false)
        LottieTask.EXECUTOR = executor
    }

    private fun <T : Activity> open(cls: Class<T>): T {
        // Runs pending main-thread work so the previous screen's startActivity is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // Consumes the intent, so the next open() sees the activity started after this one.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        if (cls != MainScreen::class.java) assertEquals("OMAN_ID", intent.getStringExtra(app.getString(R.string.doc_key)))
        // After setup, one 20 ms frame is allowed to pass so the screen's first animation frame
        // runs.
        return Robolectric.buildActivity(cls, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idleFor(FRAME) }
    }

    /** verify → MainScreen → the liveness screen, through the instructions when the project shows them. */
    private fun startRun() {
        initialize()
        sdk.verify(DocumentType.OMAN_ID) { answer = it; frameAtAnswer = screen.binding.scanCompleteAnimation.frame }
        open(MainScreen::class.java)
        if (SdkConfig.showInstructions) open(LivenessInstructionActivity::class.java).apply {
            val animation = findViewById<LottieAnimationView>(R.id.livenessAnimation)
            // fromRawResSync returns Lottie's cached composition, so getting the same instance
            // shows the screen loaded face_scan.
            assertSame(LottieCompositionFactory.fromRawResSync(this, R.raw.face_scan).value, animation.composition)
            assertTrue(animation.isAnimating)
            findViewById<View>(R.id.btnNext).performClick()
            assertTrue(isFinishing)
        }
        screen = open(SkipNfcLiveNessActivity::class.java)
    }

    /** Hands the screen the capture's result (with two images if asked); true when a new capture was opened. */
    private fun capture(code: Int, images: Boolean = false): Boolean {
        // Consumes the pending request; the intent is passed back to receiveResult.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LiveNessActivity::class.java.name, request.intent.component!!.className)
        if (images) {
            // Two differently shaped bitmaps, so the read-back can tell the active image from the
            // passive one.
            session.activeImage = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
            session.passiveImage = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888)
        }
        shadowOf(screen).receiveResult(request.intent, code, null)
        shadowOf(Looper.getMainLooper()).idle()
        return recaptured()
    }

    private fun recaptured() =
        shadowOf(screen).peekNextStartedActivityForResult()?.intent?.component?.className == LiveNessActivity::class.java.name

    @Test
    fun livenessRunIsSubmittedAndTheHostHearsTrueAfterTheAnimation() {
        startRun()
        assertFalse(capture(Activity.RESULT_OK, images = true))
        // Submission goes over HTTP and the answer waits for the completion animation, so this
        // allows up to 30 s.
        idleUntil(30_000) { answer != null && screen.isFinishing }
        assertTrue(answer!!.result)
        // The host's listener runs only when the scan-complete animation has reached frame 90.
        assertEquals(90, frameAtAnswer)

        var found: ScanDocumentResult.GetScanResultResponse? = null
        sdk.getVerificationResult(answer!!.verificationId!!) { found = it }
        idleUntil { found != null }
        val verification = found!!.verification!!
        assertEquals(23.58 to 58.41, verification.metadata!!.location.let { it.latitude to it.longitude })
        assertEquals("OMAN_ID", verification.documentType)
        val sizes = listOf(verification.activeLivenessImage, verification.passiveLivenessImage).map {
            val bytes = Base64.decode(it, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { b -> b.width to b.height }
        }
        // Each stored image is decoded back to a bitmap; 40×30 then 30×40 shows active and passive
        // were sent in that order and at full size.
        assertEquals(listOf(40 to 30, 30 to 40), sizes)
    }

    @Test
    fun hostHearsTheAnswerWithAnimationsOffAndTheCompositionAlreadyLoaded() {
        backend.config.showInstructions = false
        // Sets the animator duration scale to 0, so animations are turned off.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Puts the scan_completed composition in Lottie's cache first, so the screen finds it
        // already loaded.
        LottieCompositionFactory.fromRawResSync(app, R.raw.scan_completed) // as the scan screen's capture leaves it
        startRun()
        assertFalse(capture(Activity.RESULT_OK, images = true))
        idleUntil(30_000) { answer != null && screen.isFinishing }
        assertTrue(answer!!.result)
    }

    @Test
    fun captureWithTheCameraGrantedButNoCameraLeavesCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val capture = Robolectric.buildActivity(LiveNessActivity::class.java, Intent(app, LiveNessActivity::class.java)).setup().get()
        // Robolectric has no camera even with the permission granted, so the capture screen
        // finishes on its own.
        idleUntil { capture.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).resultCode)
    }

    @Test
    fun missingImagesAndCancelsCaptureAgainUntilRetriesRunOut() {
        backend.config.showInstructions = false
        var exit: VerifySDKExitStep? = null
        sdk.callback = object : VerifySDKCallback { override fun onSDKExit(step: VerifySDKExitStep) { exit = step } }
        startRun()
        // RESULT_OK without session images counts as a failed capture: the retry text is shown and
        // a new capture is requested.
        assertTrue(capture(Activity.RESULT_OK))
        assertEquals(app.getString(R.string.scan_max_retry_reach), screen.findViewById<TextView>(R.id.validatingText).text)
        assertTrue(capture(Activity.RESULT_CANCELED))
        assertTrue(capture(Activity.RESULT_CANCELED))
        assertNull(exit)
        // This is the fourth capture; the first three each asked again and this one does not, so
        // the exit is reported and the screen finishes.
        assertFalse(capture(Activity.RESULT_CANCELED))
        assertEquals(VerifySDKExitStep.LivenessCancelled, exit)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun refusedVerificationCapturesAgain() {
        startRun()
        // authorized() finds no such token and answers 401.
        SdkConfig.registerToken = "unknown" // the backend refuses the submission
        // capture() returns false because the refusal arrives over HTTP only after the looper
        // idles; idleUntil then waits for the new request.
        assertFalse(capture(Activity.RESULT_OK, images = true))
        idleUntil { recaptured() }
        assertNull(answer)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun instructionsAreThemedCountTheEnabledStepsAndBackLeaves() {
        SdkConfig.sdkAppTheme = AppTheme("#112233", "#445566", "#778899", "#000000")
        // Each (nfc, liveness) pair yields the number of visible step images: (false, false) gives
        // 1, (false, true) gives 2, (true, true) gives 3.
        val shown = listOf(false to false, false to true, true to true).map { (nfc, liveness) ->
            SdkConfig.isNfcScanningEnabled = nfc
            SdkConfig.isPassiveLiveNessEnabled = liveness
            val instructions = Robolectric.buildActivity(LivenessInstructionActivity::class.java).setup().get()
            // The container uses the theme's third colour, #778899, with full alpha, giving
            // 0xFF778899.
            assertEquals(0xFF778899.toInt(), (instructions.findViewById<View>(R.id.container).background as ColorDrawable).color)
            val steps = listOf(R.id.imgBack1, R.id.imgBack2, R.id.imgBack3).count { instructions.findViewById<View>(it).visibility == View.VISIBLE }
            instructions.findViewById<View>(R.id.btnBack).performClick()
            assertTrue(instructions.isFinishing)
            steps
        }
        assertEquals(listOf(1, 2, 3), shown)
    }

    private companion object {
        const val VISIBLE = "robolectric.areWindowsMarkedVisible"
        /**
         * How long open() lets the clock run after each screen is set up.
         */
        val FRAME: Duration = Duration.ofMillis(20)
    }
}
