/*
 * Checks navigation, the no-access dialog and language handling on the SDK's screens, using
 * intents recorded by Robolectric instead of real launches. MainScreen's choice of first step is
 * read from the activity it starts in onCreate. The dialog test checks that the dialog uses the
 * current activity's context and the theme's colours. The language test edits the stored
 * preference between pause and resume and expects the activity to be recreated.
 */
package rentabex.verify.sdk.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rentabex.verify.sdk.SdkTestBase
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R

class ScreensTest : SdkTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Consumes the next recorded intent, or returns null when nothing was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun verifyOpensMainScreenWhichOpensTheFirstEnabledStep() {
        backend.config.isOcrEnabled = false
        initialize()
        sdk.verify(DocumentType.OMAN_ID) {}
        val main = started()
        assertEquals(MainScreen::class.java.name, main.component!!.className)
        // Only create() is called, so MainScreen picks and starts its step and finishes during
        // onCreate.
        val screen = Robolectric.buildActivity(MainScreen::class.java, main).create().get()
        val step = started()
        assertEquals(LivenessInstructionActivity::class.java.name, step.component!!.className)
        assertEquals("OMAN_ID", step.getStringExtra(screen.getString(R.string.doc_key)))
        assertTrue(screen.isFinishing)
        // Document scan comes first; liveness without instructions goes straight to its screen.
        fun next() = Robolectric.buildActivity(MainScreen::class.java).create().let { started().component!!.className }
        SdkConfig.showInstructions = false
        assertEquals(SkipNfcLiveNessActivity::class.java.name, next())
        SdkConfig.isOcrEnabled = true
        assertEquals(CameraXLiveActivity::class.java.name, next())
    }

    @Test
    fun verifyWithNothingEnabledShowsTheNoAccessDialogOverTheCurrentActivity() {
        with(backend.config) { isOcrEnabled = false; isActiveLivenessEnabled = false; isPassiveLivenessEnabled = false }
        initialize()
        // setup() makes this the resumed activity that the dialog should attach to.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        sdk.verify(DocumentType.OMAN_ID) {}
        // No activity is started when no step is enabled.
        assertNull(started())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's context wraps the host activity in a ContextThemeWrapper.
        assertSame(host, (dialog.context as android.view.ContextThemeWrapper).baseContext)
        assertEquals(app.getString(R.string.no_access_feature), dialog.findViewById<TextView>(R.id.title).text)
        assertEquals(app.getString(R.string.btn_no_access_feature), dialog.findViewById<TextView>(R.id.button).text)
        val card = dialog.findViewById<CardView>(R.id.card)
        assertEquals(SdkConfig.sdkAppTheme.primaryColorInt, card.cardBackgroundColor.defaultColor)
        card.performClick()
        // Dismissing goes through the main looper, so it must be idled before isShowing turns
        // false.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun screenTakesTheStoredLanguageAndRecreatesWhenItChanges() {
        val prefs = app.getSharedPreferences("sp", Context.MODE_PRIVATE)
        prefs.edit().putString("preferred_locale", "ar").commit()
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val arabic = controller.get()
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.window.decorView.layoutDirection)
        // The Arabic resource value shows the stored "ar" language was applied.
        assertEquals("ابدأ", arabic.getString(R.string.liveness_start))
        assertEquals(SdkConfig.sdkAppTheme.backgroundColorInt, (arabic.window.decorView.background as ColorDrawable).color)

        controller.pause()
        prefs.edit().putString("preferred_locale", "en").commit()
        // The new preference takes effect on resume: the activity is recreated, so get() returns a
        // different object.
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        val english = controller.get()
        assertNotSame(arabic, english)
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.window.decorView.layoutDirection)
        assertEquals("Start", english.getString(R.string.liveness_start))

        // "sys_def" follows a supported device language.
        controller.pause()
        prefs.edit().putString("preferred_locale", "sys_def").commit()
        // The device language is switched to Arabic, so "sys_def" should give right-to-left.
        RuntimeEnvironment.setQualifiers("ar")
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.LAYOUT_DIRECTION_RTL, controller.get().window.decorView.layoutDirection)
    }
}
