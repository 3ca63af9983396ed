/*
 * Robolectric tests of CameraXLiveActivity opened for an international passport. One checks the
 * sizes and margins the screen derives for its views and the scan window it draws over the
 * preview. The other feeds hand-built ML Kit text through MrzProcessor and follows what reaches
 * the session, DocumentInfo, CameraLiveData and the next activity. No camera or recognizer runs,
 * and SdkConfig and AppServices are cleared before each test.
 */
package mrz.scan

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.widget.RelativeLayout
import app.core.AppServices
import app.passport.TextSizeConverter
import camera.CameraLiveData
import com.google.mlkit.vision.text.Text
import core.DocumentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.ui.LivenessInstructionActivity
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = app.getString(R.string.doc_key)

    @Before
    fun reset() {
        SdkConfig.clear()
        AppServices.clear()
    }

    /**
     * Idling the main looper runs work the screen posts while starting; the started-activity queue
     * is then cleared so the test sees only what the scan itself opens.
     */
    private fun open() = Robolectric.buildActivity(CameraXLiveActivity::class.java,
        Intent(app, CameraXLiveActivity::class.java).putExtra(key, DocumentType.INTERNATIONAL_PASSPORT.name)).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).clearNextStartedActivities() }

    private fun frame(vararg lines: String): List<Text.TextBlock> = lines.map { s ->
        val r = Rect(0, 0, 440, 10)
        val e = Text.Element(s, r, emptyList<Any>(), "und", null, 1f, 0f, emptyList<Any>())
        Text.TextBlock(s, r, emptyList<Any>(), "und", null,
            listOf(Text.Line(s, r, emptyList<Any>(), "und", null, listOf(e), 1f, 0f)))
    }

    @Test
    fun scanScreenIsLaidOutAndDrawsTheWindow() {
        val a = open()
        val b = a.binding
        // Expected dimensions are computed through TextSizeConverter for this activity rather than
        // written as fixed pixels.
        val c = TextSizeConverter(a)
        assertEquals(app.getString(R.string.header_doc_scan), b.headerLayout.header.text.toString())
        assertEquals(c.getWidth(24), b.headerLayout.icon.layoutParams.width)
        assertEquals(c.getHeight(26), b.progressLayout.stepsContainer.layoutParams.height)
        assertEquals(c.getPadding(16), b.contentLayout.paddingTop)
        assertEquals(c.getTextSize(16), b.header.textSize, 0.01f)
        assertEquals(c.getPadding(40), (b.headerSection.layoutParams as RelativeLayout.LayoutParams).leftMargin)
        assertEquals(SdkConfig.sdkAppTheme.primaryColorInt, b.btnSubmit.currentTextColor)
        // The pre-draw pull-up, once: a later draw leaves a reset margin alone.
        val params = b.contentLayout.layoutParams as RelativeLayout.LayoutParams
        assertTrue(b.previewView.height > 0)
        // The content is pulled up by a twelfth of the preview's height, truncated.
        assertEquals(-(b.previewView.height / 12), params.topMargin)
        params.topMargin = 5
        b.mainLayout.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(5, params.topMargin)

        // A 1080x1920 container: the window of the file's comments.
        b.container.layout(0, 0, 1080, 1920)
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        var posted: Canvas? = null
        val d = a.drawOverlay(object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun lockCanvas() = canvas
            override fun unlockCanvasAndPost(c: Canvas) { posted = c }
        })
        assertSame(canvas, posted)
        // The expected window is centred: 64 px margins on either side of 1080 give 952 wide, and
        // 622 above and below a 676 px height fill 1920.
        assertEquals(listOf(1016, 64, 622, 1016, 1298, 952, 676),
            listOf(d.frameSize, d.frameLeft, d.frameTop, d.frameRight, d.frameBottom, d.frameWidth, d.frameHeight))
        for (v in listOf(b.topFrame, b.leftFrame, b.rightFrame)) {
            val p = v.layoutParams as RelativeLayout.LayoutParams
            // The three frame views take the window's width, height and top offset.
            assertEquals(listOf(952, 676, 622), listOf(p.width, p.height, p.topMargin))
        }
        assertEquals(272 to 293, b.logo.layoutParams.width to b.logo.layoutParams.height)
    }

    @Test
    fun mrzAcrossTwoFramesCompletesTheScanAndMovesOn() {
        SdkConfig.mrzEnabled = true
        SdkConfig.isActiveLiveNessEnabled = true
        SdkConfig.showInstructions = true
        val a = open()
        val live = a.cameraLiveData
        val s = AppServices.getSession()
        // Nationality read with a zero; a K among the name fillers, a 1 for an I.
        a.mrzProcessor.processTextBlocks(frame("L898902C36UT07408122F1204159ZE184226B<<<<<10"))
        a.mrzProcessor.publishResult()
        assertEquals("L898902C36UTO7408122F1204159ZE184226B<<<<<10", s.mrzLine1)
        // After a document line alone the scan stays open and the document number unset;
        // completion also needs the name line.
        assertNotEquals(true, live.scanComplete.value)
        assertNull(s.documentNumber)
        // This frame also carries a second document line, yet the expected number below is still
        // the first frame's L898902C3.
        a.mrzProcessor.processTextBlocks(frame("P<UTOER1KSSON<<ANNA<MARIA<<<K<<<<<<<<<<<<<<<",
            "X123456784UTO8001014M3001012<<<<<<<<<<<<<<04"))
        a.mrzProcessor.publishResult()
        assertEquals("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", s.mrzLine2)
        // The name is the surname then the given names, with fillers turned into single spaces.
        assertEquals(listOf("L898902C3", "740812", "120415", "UTO", "F", "ERIKSSON ANNA MARIA", "UTO", "International Passport"),
            listOf(s.documentNumber, s.dateOfBirth, s.expiryDate, s.nationality, s.gender, s.holderName, s.issuingCountry, s.documentType))
        val doc = DocumentInfo.getInstance()
        assertEquals(listOf("L898902C3", "740812", "120415"), listOf(doc.documentNumber, doc.dateOfBirth, doc.expiryDate))
        // Completion turns scanComplete on and scanActive off, and starts the liveness
        // instructions with the document key passed on.
        assertEquals(true to false, live.scanComplete.value to live.scanActive.value)
        assertEquals("120415", live.expiryDate.value)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LivenessInstructionActivity::class.java.name, next.component!!.className)
        assertEquals(DocumentType.INTERNATIONAL_PASSPORT.name, next.getStringExtra(key))
        assertTrue(a.isFinishing)

        // An ID-card code ('I') on the name line is refused.
        AppServices.clear()
        val other = CameraLiveData().apply { documentType.value = app.getString(R.string.e_passport) }
        val p = MrzProcessor(other, DocumentInfo(), app)
        p.processTextBlocks(frame("I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"))
        p.publishResult()
        // s was fetched before AppServices.clear(), and the assertions here and below still read
        // it, so the session is expected to be reset in place, not replaced.
        assertEquals(null to false, s.holderName to other.scanActive.value)
        assertNull(other.scanComplete.value)
        // A K second in the document number stays; stray letters after the name's fillers stay out of the name.
        p.processTextBlocks(frame("LK98902C36UT07408122F1204159ZE184226B<<<<<10", "P<UTOSMITH<<JOHN<<<<<<<<<<<<<<<<<<<<<<<<<<XK"))
        // There is no publishResult in between: processTextBlocks already writes the line and the
        // name into the session.
        assertEquals("LK98902C3" to "SMITH JOHN", s.mrzLine1.take(9) to s.holderName)
        // MRZ reading off: complete with no MRZ.
        SdkConfig.mrzEnabled = false
        // With MRZ reading off, publishing completes even though a document line is stored, and no
        // document number is filled in.
        p.publishResult()
        assertEquals(true, other.scanComplete.value)
        assertNull(s.documentNumber)
    }
}
