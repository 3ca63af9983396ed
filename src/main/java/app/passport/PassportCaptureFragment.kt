package app.passport

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageCapture
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import api.ApiClient
import com.airbnb.lottie.LottieDrawable
import com.google.mlkit.vision.text.Text
import core.AuthState
import core.ErrorResult
import core.InitSuccessState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mrz.scan.VerificationRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import rentabex.verify.sdk.model.UploadFileResponse
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R
import v.PassportCaptureBinding
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** The capture screen's observable fields. */
class CaptureLiveData {
    val statusText = MutableLiveData<String>()
    val statusDetail = MutableLiveData<String>()
    val isLoading = MutableLiveData(false)
    val isReady = MutableLiveData(false)
    /** Shows the completed state: the title and the completion animation. */
    val showOverlay = MutableLiveData(false)
    val showHint = MutableLiveData(false)
    /** Shows the scanning animation. */
    val showProgress = MutableLiveData(false)
    /** The document being captured, as CameraLiveData.documentType. */
    val scanType = MutableLiveData<String>()
    val autoCaptureEnabled = MutableLiveData(false)
    val isProcessing = MutableLiveData(false)
}

class CaptureState(val liveData: CaptureLiveData = CaptureLiveData())

/**
 * Takes the still capture of the document scan. A passport is cropped and read on the device
 * (PassportCaptureCallback, PassportReader); other documents are uploaded to the backend and
 * scanned there. Either way the scan then completes and CameraXLiveActivity moves the flow on.
 */
class PassportCaptureFragment : Fragment() {
    val state: StateFlow<CaptureState> = MutableStateFlow(CaptureState())
    lateinit var binding: PassportCaptureBinding
    val dimensionConverter by lazy { DimensionConverter(requireContext()) }

    /** The crop box's inset, in percent of each screen side. */
    val buffer = 10f
    var screenWidth = 0f
    var screenHeight = 0f
    var screenXCrop = 0
    var screenYCrop = 0
    var capturedBitmap: Bitmap? = null

    /** Bound by CameraXLiveActivity with the preview and the analysis; null without a camera. */
    var imageCapture: ImageCapture? = null

    var passportCallBack: PassportCallBack? = object : PassportCallBack {
        override fun onPassportRead(bitmap: Bitmap, text: Text) {
            PassportUiUpdate(this@PassportCaptureFragment, bitmap).updateUi()
            state.value.liveData.statusDetail.value = text.text
            (activity as? CameraXLiveActivity)?.showPassport(bitmap)
        }

        override fun onFailure(e: Exception) {
            state.value.liveData.isLoading.value = false
            state.value.liveData.showProgress.value = false
            finishScan()
        }
    }

    /** Non-null while attached; the capture classes read strings through it. */
    override fun getContext(): Context = super.getContext() ?: error("$this is not attached to a context")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PassportCaptureBinding.inflate(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.animationView.setAnimation(R.raw.scan_completed)
        binding.scanningLayout.setAnimation(R.raw.face_scan)
        binding.scanningLayout.repeatCount = LottieDrawable.INFINITE
        val live = state.value.liveData
        live.isLoading.observe(viewLifecycleOwner) { binding.progressCircularLayout.isVisible = it }
        live.showProgress.observe(viewLifecycleOwner) { binding.scanningLayout.isVisible = it }
        live.showOverlay.observe(viewLifecycleOwner) {
            binding.animationView.isVisible = it
            binding.titleView.isVisible = it
        }
        live.statusText.observe(viewLifecycleOwner) {
            if (it.isNotEmpty()) {
                binding.titleView.text = it
                binding.titleView.isVisible = true
            }
        }
    }

    /** Takes a still; false when no camera is bound. */
    fun capture(): Boolean {
        val capture = imageCapture ?: return false
        capture.takePicture(ContextCompat.getMainExecutor(requireContext()), PassportCaptureCallback(this))
        return true
    }

    /** An automatic capture: further captures go to processCapture until this one is answered. */
    fun processPassportCapture(os: ByteArrayOutputStream) {
        state.value.liveData.isProcessing.value = true
        processCapture(os)
    }

    /** Uploads the JPEG in [os], has the backend scan it, and completes the scan when it is read. */
    fun processCapture(os: ByteArrayOutputStream) {
        val live = state.value.liveData
        val bytes = os.toByteArray()
        live.isLoading.value = true
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    uploadAndScan(bytes)
                } catch (e: Exception) {
                    ErrorResult(e.message)
                }
            }
            live.isLoading.value = false
            live.isProcessing.value = false
            if (result is InitSuccessState) {
                (activity as? CameraXLiveActivity)?.cameraLiveData?.scanComplete?.value = true
            } else {
                live.statusText.value = ApiClient.messageOf((result as ErrorResult).message) ?: getString(R.string.error_unknown)
            }
        }
    }

    private suspend fun uploadAndScan(bytes: ByteArray): AuthState {
        val api = ApiClient.api()
        val repository = VerificationRepository(api, requireContext())
        val auth = "Bearer ${SdkConfig.registerToken}"
        val upload = repository.mapUploadResponse(api.uploadFile(auth, bytes.toRequestBody("image/jpeg".toMediaType())))
        val fileId = ((upload as? InitSuccessState)?.body as? UploadFileResponse)?.fileId
            ?: return upload as? ErrorResult ?: ErrorResult(null)
        return repository.mapScanResponse(api.scan(auth, fileId))
    }

    /** The passport has been read (or could not be): the flow moves on. */
    fun finishScan() {
        (activity as? CameraXLiveActivity)?.moveToNextStep()
    }

    companion object {
        /** The first line of [title] at [titleSize] px and the rest at [subSize] px. */
        fun styleTitle(title: String, titleSize: Float, subSize: Float): CharSequence {
            val end = title.indexOf('\n').let { if (it < 0) title.length else it }
            return SpannableString(title).apply {
                setSpan(AbsoluteSizeSpan(titleSize.roundToInt()), 0, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(AbsoluteSizeSpan(subSize.roundToInt()), end, title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
