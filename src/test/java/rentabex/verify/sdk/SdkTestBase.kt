/*
 * Gives every SDK test a fresh backend, SDK instance, Koin context and SdkConfig, and helpers to
 * initialize and wait. Each @Before resets the singletons, starts a new server on a free port,
 * publishes its URL as a system property and selects the Production environment. The @After stops
 * that server. idleUntil drives Robolectric's main looper while the server answers on its own
 * threads.
 */
package rentabex.verify.sdk

import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.Location
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.VerifySdkEnvironment
import rentabex.verify.sdk.utils.SdkConfig
import stubs.backend.StubBackend
import java.time.Duration

/** Starts the stand-in backend, points the SDK at it and gives each test a fresh SDK instance. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    /**
     * A new instance for each test, so stored tokens and verifications do not carry over between
     * tests.
     */
    protected lateinit var backend: StubBackend
    /**
     * A getter, so each use goes through getInstance(); after the reset in startBackend this
     * creates a new instance.
     */
    protected val sdk get() = VerifySDKManager.getInstance()

    @Before
    fun startBackend() {
        // The SDK is a process-wide singleton; each Robolectric test has a new Application.
        VerifySDKManager.Companion::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(VerifySDKManager.Companion, null)
        // Koin and SdkConfig are cleared as well, so no view model or status survives from an
        // earlier test.
        stopKoin()
        SdkConfig.clear()
        backend = StubBackend()
        // start() binds port 0 by default, so each run gets a free port; the URL is set before
        // setEnvironment selects Production.
        System.setProperty("verify.url.production", backend.start())
        sdk.setEnvironment(VerifySdkEnvironment.Production)
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * Each round advances the paused main looper by 50 ms and sleeps 10 ms of real time so server
     * threads can answer. It throws IllegalStateException("timed out") after timeoutMs; at the
     * default 10 000 ms this is at most about 1000 rounds.
     */
    protected fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** initialize through the public call; returns what the AuthCallback heard (on success the config is in by then). */
    protected fun initialize(secret: String = StubBackend.SDK_SECRET, language: String = "en"): Pair<Boolean, String?> {
        var answer: Pair<Boolean, String?>? = null
        sdk.initialize(StubBackend.SDK_KEY, secret, language, null, object : AuthCallback {
            override fun initializeResponse(isSuccess: Boolean, message: String?) {
                // Fails the test if success is reported before sdkStatus is INITIALIZED.
                check(!isSuccess || SdkConfig.sdkStatus == SDKStatus.INITIALIZED) { "success told before the config is in" }
                check(answer == null) { "told twice" }
                answer = isSuccess to message
            }
        })
        idleUntil { answer != null }
        return answer!!
    }

    /**
     * Latitude 23.6 and longitude 58.5 are what the read-back tests compare against.
     */
    protected fun metadata() = MetaDataModel("2026-12-16 10:00:00", Location(23.6, 58.5), "app", "key", "Android",
        "15", "OM", "device", "robolectric", deviceId = "doc-1")
}
