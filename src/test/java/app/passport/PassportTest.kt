/*
 * Robolectric tests of the passport capture flow. A still shaped as CameraX delivers it goes into
 * PassportCaptureCallback, then each test follows the fragment's state, the cropped output left in
 * AppServices and the activity the flow starts next. A still is JPEG bytes inside an Image,
 * returned by a proxy that counts its close() calls in closed. Synthetic card bitmaps put a dark
 * face block and blue eye boxes at known rectangles, so the face-crop test can predict exact sizes
 * and edge pixels.
 */
package app.passport

import android.content.Intent
import android.graphics.*
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.core.view.isVisible
import app.core.AppServices
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.Text
import org.junit.Assert.*
import org.junit.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.SdkTestBase
import rentabex.verify.sdk.ui.*
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

class PassportTest : SdkTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val light = Color.rgb(235, 230, 220)
    private val dark = Color.rgb(60, 40, 30)
    /**
     * Counts close() across every still of a test and is not reset between takes, so the second
     * test's 2 means one close per still, the failed upload included.
     */
    private val closed = IntArray(1)

    @Before
    fun mlKit() {
        MlKitContext.initializeIfNeeded(app, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        AppServices.clear()
    }

    /** A light card, a dark face block, blue eyes. */
    private fun card(w: Int, h: Int, face: Rect?, vararg eyes: Rect) = Bitmap.createBitmap(IntArray(w * h) { i ->
        when { eyes.any { it.contains(i % w, i / w) } -> Color.BLUE; face?.contains(i % w, i / w) == true -> dark; else -> light }
    }, w, h, Bitmap.Config.ARGB_8888)

    /**
     * setup() takes the activity through create, start and resume; clearing the queue afterwards
     * leaves only screens the flow itself opens for the later peeks.
     */
    private fun open(doc: String) = Robolectric.buildActivity(CameraXLiveActivity::class.java,
        Intent(app, CameraXLiveActivity::class.java).putExtra(app.getString(R.string.doc_key), doc)).setup().get()
        .also { shadowOf(app).clearNextStartedActivities() } // the camera permission request

    /** A JPEG still as ImageCapture gives it; [closed] counts close(). */
    private fun still(b: Bitmap, rotation: Int = 0): ImageProxy {
        val jpeg = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        val image = object : Image() {
            override fun getFormat() = ImageFormat.JPEG; override fun getWidth() = b.width; override fun getHeight() = b.height
            override fun getTimestamp() = 0L; override fun getTransform() = 0; override fun getScalingMode() = 0; override fun close() {}
            override fun getPlanes() = arrayOf<Plane>(object : Plane() {
                override fun getRowStride() = 0; override fun getPixelStride() = 0; override fun getBuffer() = ByteBuffer.wrap(jpeg)
            })
        }
        // getImageInfo returns the proxy itself, hence the second interface. Every other method
        // answers null, so if the code under test calls one returning a primitive, unboxing throws
        // NullPointerException.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java, ImageInfo::class.java)) { p, m, _ ->
            when (m.name) { "getImage" -> image; "getImageInfo" -> p; "getRotationDegrees" -> rotation; "close" -> closed[0]++; else -> null }
        } as ImageProxy
    }

    @Test
    fun passportStillIsCroppedReadAndCompletes() {
        SdkConfig.isPassiveLiveNessEnabled = true
        val a = open("INTERNATIONAL_PASSPORT")
        val f = a.captureFragment
        // Kept so the read path can be driven directly with a chosen page after the fragment's
        // callback is swapped out.
        val own = f.passportCallBack!!
        // No text recognizer here: keep its outcome off the flow.
        f.passportCallBack = object : PassportCallBack {
            override fun onPassportRead(bitmap: Bitmap, text: Text) {}; override fun onFailure(e: Exception) {}
        }
        // A 300x200 still at 90 degrees is expected upright as 200x300, with the still closed once
        // by the time the bitmap exists.
        PassportCaptureCallback(f).onCaptureSuccess(still(card(300, 200, Rect(20, 40, 100, 140)), 90))
        assertEquals(listOf(200, 300, 1), f.capturedBitmap!!.run { listOf(width, height, closed[0]) })
        idleUntil { f.binding.scanningLayout.isVisible }
        val dm = a.resources.displayMetrics
        // The screen box: 10 % of the display's width and height as the x and y offsets, and 80 %
        // of its width as the box width.
        assertEquals(listOf(dm.widthPixels / 10, dm.heightPixels / 10, (0.8f * dm.widthPixels).toInt()),
            listOf(f.screenXCrop, f.screenYCrop, f.screenWidth.toInt()))
        // The inset middle in the screen box's shape, scaled to >= 70 %.
        val out = ByteArrayOutputStream()
        // The expected size works out as 560 = 0.7 x 800, which is 1000 less 10 % a side, and 822
        // = 560 x 376 / 256 = 822.5 with the half dropped.
        val box = ScanBoxCropper.resize(out, { card(1000, 1500, null) }, 0.7f, 500f, 0.7f, 0.1f, 256f, 376f)
        assertEquals(listOf(560, 822, true), listOf(box.width, box.height, out.size() > 0))

        // A read passport: completed state, shown cropped to its middle 80 %.
        val page = Bitmap.createBitmap(IntArray(60000) { Color.rgb(it / 200 % 256, it % 200, 90) }, 200, 300, Bitmap.Config.ARGB_8888)
        // In this page a pixel's red channel is its row and green its column, so matching pixels
        // fix the crop's offset: 80 % of 300 rows is 240, rows 30 to 269, at the full 200 px
        // width.
        own.onPassportRead(page, Text("P<UTO", emptyList<Any>()))
        // Legacy graphics leave the drawable hidden.
        f.binding.animationView.drawable.setVisible(true, false)
        assertEquals(app.getString(R.string.scan_completed_passport), f.binding.titleView.text.toString())
        // The crop arrives asynchronously; both the bitmap and the image decoded from its JPEG
        // bytes must be 200x240.
        idleUntil { AppServices.croppedImage != null }
        val crop = AppServices.croppedImage!!
        val jpeg = AppServices.croppedImageBytes!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(listOf(200, 240, 200, 240), listOf(crop.width, crop.height, jpeg.width, jpeg.height))
        assertEquals(page.getPixel(7, 30) to page.getPixel(7, 269), crop.getPixel(7, 0) to crop.getPixel(7, 239))
        val shown = a.supportFragmentManager.findFragmentById(R.id.passportContainer) as PassportScanFragment
        idleUntil { shown.binding.passportImage.isVisible }
        assertNull(shown.binding.overlay.bitmap)
        // The animation's end moves the flow on.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(SkipNfcLiveNessActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun otherDocumentStillIsUploadedAndScannedByTheBackend() {
        initialize()
        val a = open("OTHER")
        val f = a.captureFragment
        val live = f.state.value.liveData
        val token = SdkConfig.registerToken
        // With this token the upload is expected to fail, its error message becomes the title, and
        // the scan must stay incomplete.
        SdkConfig.registerToken = "expired"
        val take = { PassportCaptureCallback(f).onCaptureSuccess(still(card(320, 200, null))) }
        take()
        idleUntil { live.statusText.value != null }
        assertEquals("Missing or unknown Bearer token", f.binding.titleView.text.toString())
        assertNotEquals(true, a.cameraLiveData.scanComplete.value)
        SdkConfig.registerToken = token
        live.autoCaptureEnabled.value = true
        take()
        assertEquals(true, live.isProcessing.value)
        idleUntil { a.cameraLiveData.scanComplete.value == true }
        assertEquals(listOf(false, false, 2), listOf(live.isProcessing.value, live.isLoading.value, closed[0]))
        assertEquals(LivenessInstructionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun face(b: Bitmap, scale: Boolean): Bitmap? {
        val got = mutableListOf<Bitmap?>()
        // The callback may run on a later looper turn. A list rather than a nullable variable
        // tells an answered null (no usable face) apart from no answer yet.
        FaceCropUtil.detectFaces(b, scale) { got += it }
        idleUntil { got.isNotEmpty() }
        return got[0]
    }

    @Test
    fun faceIsCroppedWithItsPaddingOrReportedMissing() {
        // Rect.contains includes left and top but not right and bottom, so the face covers x
        // 200..279 and y 40..139, and (15,19) in the crop lands one pixel outside it.
        val eye = Rect(210, 70, 220, 80)
        val box = Rect(200, 40, 280, 140)
        // 20 % padding: 80x100 at (200,40) -> 112x140 from (184,20).
        val crop = face(card(320, 200, box, eye, Rect(260, 70, 270, 80)), false)!!
        assertEquals(listOf(112, 140, dark, light), crop.run { listOf(width, height, getPixel(16, 20), getPixel(15, 19)) })
        // One eye far nearer its edge: taken as obstructed.
        assertNull(face(card(320, 200, box, eye, Rect(245, 70, 255, 80)), false))
        assertNull(face(card(320, 200, null), false))
        // A page over 1200 px: 35 % padding, in its own pixels.
        val page = face(card(2400, 1600, Rect(1500, 300, 2100, 1050)), true)!!
        assertEquals(listOf(1020, 1274, dark, light), page.run { listOf(width, height, getPixel(210, 262), getPixel(209, 261)) })
    }
}
