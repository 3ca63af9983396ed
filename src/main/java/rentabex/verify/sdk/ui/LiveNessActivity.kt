/*
 * onCreate shows the hint and asks for the camera; once permission is granted, startCamera binds a
 * preview and an ImageCapture to the front camera. Each button press takes one picture, turns it
 * upright and hands it to store(). The loop's counter is the required flags in the shared session
 * state: store() clears one per photo and re-reads the state, and showHint reads the same flags.
 * Exits that finish without setResult return the activity's default result, RESULT_CANCELED.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.core.AppServices
import rentabex.verify.sdkNew.R

/**
 * Takes the liveness photos with the front camera: one per required image (active first, then
 * passive, as AppServices.session.state() asks), stored upright in that state; RESULT_OK once
 * none is left. Back, a refused camera permission or a missing camera leave with RESULT_CANCELED.
 */
class LiveNessActivity : BaseActivity() {

    private lateinit var hint: TextView
    private lateinit var previewView: PreviewView
    /**
     * Stays null until bindCamera succeeds, so capture() ignores presses made earlier.
     */
    private var imageCapture: ImageCapture? = null

    /**
     * A refusal finishes without setting a result.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.liveness_capture, null)
        setContentView(root)
        hint = ViewCompat.requireViewById(root, R.id.hint)
        previewView = ViewCompat.requireViewById(root, R.id.previewView)
        ViewCompat.requireViewById<Button>(root, R.id.captureButton).setOnClickListener { capture() }
        showHint()
        cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun showHint() {
        val state = AppServices.session.state()
        // Shows the passive hint whenever active is not required, even if no photo is still
        // needed.
        hint.setText(if (state.activeRequired) R.string.liveness_hint_active else R.string.liveness_hint_passive)
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                bindCamera(future.get())
            } catch (e: Exception) {
                logger.log("No front camera: ${e.message}")
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCamera(provider: ProcessCameraProvider) {
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        val capture = ImageCapture.Builder().build()
        provider.unbindAll()
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
        // Assigned only after binding succeeds, so the button takes pictures only on a bound
        // camera.
        imageCapture = capture
    }

    private fun capture() {
        val capture = imageCapture ?: return
        // Callbacks run on the main thread, so store() can touch views and finish directly.
        capture.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = image.toBitmap()
                val degrees = image.imageInfo.rotationDegrees
                // The proxy is closed once the bitmap is copied out, which frees the camera buffer
                // before the rotation work.
                image.close()
                // For example, 90 degrees rotates a copy of the bitmap by 90 with filtering, while
                // 0 keeps the bitmap unchanged.
                store(
                    if (degrees == 0) bitmap
                    else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
                )
            }

            override fun onError(exception: ImageCaptureException) {
                // A failed capture is only logged, and the user can press again.
                logger.log("Capture failed: ${exception.message}")
            }
        })
    }

    /** Puts the photo where the session asks for one; finishes with RESULT_OK when none is left. */
    private fun store(image: Bitmap) {
        val state = AppServices.session.state()
        when {
            // Active is filled before passive, so with both required the first photo is active and
            // the second passive.
            state.activeRequired -> { state.activeImage = image; state.activeRequired = false }
            state.passiveRequired -> { state.passiveImage = image; state.passiveRequired = false }
            else -> state.capturedImage = image
        }
        // Without a required photo, the picture goes to capturedImage and the screen finishes with
        // RESULT_OK after that single photo.
        if (state.activeRequired || state.passiveRequired) showHint()
        else {
            setResult(RESULT_OK)
            finish()
        }
    }
}
