/*
 * The scan screen binds preview, analysis and still capture to the back camera, and each analysed
 * frame's text feeds MrzProcessor, which shares cameraLiveData with this screen. The scanComplete
 * observer calls onScanComplete, which either asks the capture fragment for a still or calls
 * moveToNextStep. stillTaken and stepOpened are one-shot flags, so a repeated scanComplete neither
 * captures twice nor opens the next step twice. The capture fragment must exist before startCamera
 * hands it the ImageCapture use case.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import app.passport.FrameOverlayDrawer
import app.passport.PassportCaptureFragment
import app.passport.PassportScanFragment
import app.passport.ScanScreenLayout
import app.passport.TextSizeConverter
import camera.CameraLiveData
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import core.DocumentInfo
import mrz.scan.MrzProcessor
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R
import v.ScanLayoutBinding
import java.util.concurrent.Executors

/**
 * The document scan step. Camera frames are read by on-device text recognition and the text goes
 * to MrzProcessor. When the scan is complete a passport gets its still capture (whose completion
 * animation then moves the flow on); otherwise the flow moves on at once. Documents without an
 * MRZ are captured with the capture button and scanned by the backend.
 */
class CameraXLiveActivity : BaseActivity() {
    lateinit var binding: ScanLayoutBinding
    val cameraLiveData = CameraLiveData()
    /**
     * Built lazily on first use, which happens in a recognizer success listener on the main
     * thread, after onCreate has set the document type.
     */
    val mrzProcessor by lazy { MrzProcessor(cameraLiveData, DocumentInfo.getInstance(), this) }
    /**
     * Looked up on every access; the non-null cast fails if captureContainer holds no fragment, so
     * use it only after onCreate has added one.
     */
    val captureFragment get() = supportFragmentManager.findFragmentById(R.id.captureContainer) as PassportCaptureFragment
    /**
     * onCreate maps INTERNATIONAL_PASSPORT to the e_passport string, so that key gives true, while
     * OTHER or any other key gives false.
     */
    val isPassport get() = cameraLiveData.documentType.value.equals(getString(R.string.e_passport), ignoreCase = true)

    private var recognizer: TextRecognizer? = null
    /**
     * A single thread runs analyze for one frame at a time; onDestroy shuts it down.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private var stillTaken = false
    private var stepOpened = false
    /**
     * Registered as a field because a result launcher must be registered before the activity
     * starts; if the permission is refused, nothing starts and the preview stays empty.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) startCamera() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScanLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ScanScreenLayout(this, binding, TextSizeConverter(this)).applyLayout()

        val docKey = intent.getStringExtra(getString(R.string.doc_key)) ?: SdkConfig.viewType?.name
        // For example, INTERNATIONAL_PASSPORT becomes the e_passport string, no extra and no
        // viewType give OTHER, and any other key is kept as it is.
        cameraLiveData.documentType.value =
            if (docKey == DocumentType.INTERNATIONAL_PASSPORT.name) getString(R.string.e_passport)
            else docKey ?: DocumentType.OTHER.name
        // Added only on first creation, because after a recreation the fragment manager restores
        // it; commitNow makes the lookup on the next line find it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.captureContainer, PassportCaptureFragment()).commitNow()
        }
        captureFragment.state.value.liveData.scanType.value = cameraLiveData.documentType.value
        // Bound to this activity's lifecycle; only a true value acts.
        cameraLiveData.scanComplete.observe(this) { if (it) onScanComplete() }

        // A passport is captured when its MRZ has been read; other documents by the button.
        binding.registrationContainer.visibility = if (isPassport) View.GONE else View.VISIBLE
        // The Boolean that capture() returns is ignored here.
        binding.btnSubmit.setOnClickListener { captureFragment.capture() }

        // Puts the overlay surface above the preview and makes it translucent, so the preview
        // shows through around the scan window.
        binding.overlaySurface.setZOrderMediaOverlay(true)
        binding.overlaySurface.holder.setFormat(PixelFormat.TRANSLUCENT)
        binding.overlaySurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            // Redraws on every size or format change of the surface.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                drawOverlay(holder)
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /** Draws the dimmed overlay and its scan window (the window is centred at half the height). */
    fun drawOverlay(holder: SurfaceHolder = binding.overlaySurface.holder): FrameOverlayDrawer =
        FrameOverlayDrawer(this, holder, binding, 2.0).apply { drawFrame() }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(binding.previewView.surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { analyze(it) }
                val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
                // The fragment gets the same ImageCapture that is bound below, so its capture()
                // takes stills from this camera session.
                captureFragment.imageCapture = capture
                val provider = future.get()
                // Unbinding first keeps a repeated startCamera from binding duplicate use cases.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis, capture)
            } catch (e: Exception) {
                // Any failure is only logged, and the screen stays without a camera.
                logger.d("camera not started: $e")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Reads one frame's text; the recognizer's listeners run on the main thread. */
    private fun analyze(proxy: ImageProxy) {
        val image = proxy.image
        // A frame must still be closed when it is skipped, because with keep-only-latest the
        // analyzer gets no new frame until then.
        if (image == null || cameraLiveData.scanComplete.value == true) {
            proxy.close()
            return
        }
        // The client is created on the first usable frame, reused afterwards and closed in
        // onDestroy.
        val reader = recognizer ?: TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also { recognizer = it }
        // The next frame comes only once this one is closed.
        reader.process(InputImage.fromMediaImage(image, proxy.imageInfo.rotationDegrees))
            .addOnSuccessListener { text ->
                if (cameraLiveData.scanComplete.value != true) {
                    cameraLiveData.scanActive.value = true
                    mrzProcessor.processTextBlocks(text.textBlocks)
                    mrzProcessor.publishResult()
                }
            }
            .addOnCompleteListener { proxy.close() }
    }

    private fun onScanComplete() {
        // Only the first completion of a passport asks for a still; if capture() returns false, or
        // the document is not a passport, or the still was already taken, the flow moves on here.
        if (isPassport && !stillTaken) {
            stillTaken = true
            if (captureFragment.capture()) return
        }
        moveToNextStep()
    }

    /** Shows the read passport image below the scan window. */
    fun showPassport(bitmap: Bitmap) {
        // replace keeps a single passport fragment in the container.
        val fragment = PassportScanFragment().apply { croppedBitmap = bitmap }
        supportFragmentManager.beginTransaction().replace(R.id.passportContainer, fragment).commit()
    }

    /** Opens the next enabled step (liveness, through its instructions if set) with the document key, then closes. */
    fun moveToNextStep() {
        if (stepOpened) return
        stepOpened = true
        // When neither liveness mode is enabled, the screen just finishes and opens nothing.
        if (SdkConfig.isActiveLiveNessEnabled || SdkConfig.isPassiveLiveNessEnabled) {
            val next = if (SdkConfig.showInstructions) LivenessInstructionActivity::class.java
            else SkipNfcLiveNessActivity::class.java
            val docKey = getString(R.string.doc_key)
            // Passes on the key this screen received, or the viewType name when there was none.
            startActivity(Intent(this, next).putExtra(docKey, intent.getStringExtra(docKey) ?: SdkConfig.viewType?.name))
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets queued analysis tasks finish but accepts no new ones.
        recognizer?.close()
        analysisExecutor.shutdown()
    }
}
