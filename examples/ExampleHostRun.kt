package examples

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend
import java.time.Duration

/**
 * Runs ExampleHostActivity under Robolectric against the stand-in backend and prints what the SDK's
 * callbacks returned. Robolectric plays the device: it opens each screen the SDK starts and then
 * stops the host that screen covers. `-Dexample.secret=wrong` shows the refusal.
 * Start: mvn -B test -Dtest=ExampleHostRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A device with animations off: under Robolectric the SDK's completion animation never ends otherwise.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val backend = StubBackend()
        // The stand-in project runs liveness only, without instructions: the document scan needs a camera.
        backend.config.isOcrEnabled = false
        backend.config.showInstructions = false
        System.setProperty("verify.url.production", backend.start())
        try {
            val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
            var covered = false
            val end = System.currentTimeMillis() + 30_000
            while (!host.get().done) {
                check(System.currentTimeMillis() < end) { "timed out; the host showed:\n" + host.get().shown }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                var opened = false
                while (true) {
                    val intent = shadowOf(app).nextStartedActivity ?: break
                    @Suppress("UNCHECKED_CAST")
                    val screen = Class.forName(intent.component?.className ?: continue) as Class<Activity>
                    Robolectric.buildActivity(screen, intent).setup()
                    opened = true
                }
                if (opened && !covered) host.pause().stop().also { covered = true }
                Thread.sleep(10)
            }
            println("ExampleHostRun: the host showed\n" + host.get().shown)
        } finally {
            backend.stop()
        }
    }
}
