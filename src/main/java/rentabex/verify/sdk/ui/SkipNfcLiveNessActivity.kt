/*
 * Runs the liveness step of verification when NFC reading is skipped, showing a spinner and status
 * text until a completion animation replaces them. setupView wires everything up in order: it
 * styles the views, copies the document id into the view model, subscribes to its LiveData, asks
 * for location early and then starts the view model. Each LiveData change goes to a handler here
 * that launches LiveNessActivity, requests location with an early, fallback or retry callback, or
 * plays the completion animation. The retry and fallback counters and the completion and
 * early-request flags are shared by these handlers. onDestroy undoes the global callback
 * registrations made in setupView.
 */
package rentabex.verify.sdk.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.core.AppServices
import core.RequestCallback
import databinding.ActivityBinding
import helpers.AnimationEndListener
import helpers.CaptureImageWork
import helpers.CompletionAnimationListener
import helpers.CompletionCoroutine
import helpers.DimensionsInitializer
import helpers.FallbackLocationCallback
import helpers.LivenessSuccessWork
import helpers.LocationRequestCallback
import helpers.RetryLocationCallback
import helpers.ScanImageWork
import helpers.ViewModelInitializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R
import app.passport.ActivityStyler
import app.passport.CallbackHolder
import app.passport.DimensionConverter
import app.passport.PermissionHelper
import app.passport.ThemeHelper
import viewmodel.LivenessViewModel

/**
 * Relies on BaseActivity for logger and for the onAvailable hook; everything else used here is
 * declared below.
 */
class SkipNfcLiveNessActivity : BaseActivity() {

    lateinit var binding: ActivityBinding
    /**
     * Both lazies are built on first access under a lock; applyStyles, run from onCreate, is the
     * first to read dimensions.
     */
    val dimensions: DimensionConverter by lazy(LazyThreadSafetyMode.SYNCHRONIZED, DimensionsInitializer(this))
    val viewModel: LivenessViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ViewModelInitializer(this))
    /**
     * Caps the fallback attempts counted in onRetryRequested and is also passed to the view model
     * through startConfig.
     */
    val maxRetries = 3
    /** The liveness run's settings: the document type from the intent (else SdkConfig's) and maxRetries. */
    val startConfig get() = LivenessViewModel.StartConfig(intent.getStringExtra(getString(R.string.doc_key)) ?: SdkConfig.viewType?.name, maxRetries)
    /**
     * Goes up by one for each accepted retry request; once it equals maxRetries, onRetryRequested
     * switches to the one-time RetryLocationCallback path.
     */
    var retryCount = 0
    /**
     * Makes sure the RetryLocationCallback permission request is issued at most once per activity
     * instance.
     */
    var fallbackRequested = false
    /**
     * A non-null value makes requestEarlyLocation skip its request.
     */
    var cachedData: Triple<Bitmap, Bitmap?, Bitmap?>? = null
    /**
     * Set to true when the early location request starts, so a second call to requestEarlyLocation
     * does nothing while it is set.
     */
    var earlyRequestInProgress = false
    /**
     * Makes sure the completion animation in onVerificationSuccess plays only the first time
     * success is reported.
     */
    var completionShown = false
    var skipped = false

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * which the Activity Result API requires; every result goes to onLivenessResult.
     */
    val livenessLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onLivenessResult(result)
        }


    /**
     * Restarts the view model only when backEnabled is explicitly false; a null value does
     * nothing. The work is posted to the UI thread because it touches LiveData and views.
     */
    override fun onAvailable() = runOnUiThread {
        if (viewModel.state.backEnabled.value == false) {
            viewModel.start(startConfig)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding must be assigned before setupView, because applyStyles and the observers read
        // it.
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupView()
        registerBackHandler()
    }

    /**
     * Converts fixed design sizes through dimensions and applies theme colours from SdkConfig.
     * onRetryRequested calls it again, which also restarts the spinner's rotate animation.
     */
    fun applyStyles() {
        binding.loader.layoutParams = binding.loader.layoutParams.apply {
            width = dimensions.width(24)
            height = dimensions.height(24)
        }

        // The cast assumes the text view's parent is a LinearLayout; any other parent throws
        // ClassCastException.
        binding.validatingText.layoutParams = (binding.validatingText.layoutParams as LinearLayout.LayoutParams).apply {
            setMargins(dimensions.margin(12), dimensions.margin(32), dimensions.margin(12), 0)
        }

        val validatingTextColor = SdkConfig.sdkAppTheme.headerColorInt
        binding.validatingText.setTextColor(validatingTextColor)
        binding.validatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensions.textSize(20))

        val anim = AnimationUtils.loadAnimation(this, R.anim.rotate)
        // fillAfter keeps the loader in its last rotated position when the animation ends, instead
        // of snapping back.
        anim.fillAfter = true
        binding.loader.startAnimation(anim)

        binding.mainLayout.setBackgroundColor(SdkConfig.sdkAppTheme.backgroundColorInt)
        binding.completeLayout.setBackgroundColor(SdkConfig.sdkAppTheme.backgroundColorInt)

        // Changes the existing layoutParams object in place instead of assigning a new one.
        binding.scanCompleteAnimation.layoutParams.width = dimensions.width(56)
        binding.scanCompleteAnimation.layoutParams.height = dimensions.height(56)
        binding.scanCompleteAnimation.invalidate()

        binding.scanCompletedText.layoutParams = (binding.scanCompletedText.layoutParams as LinearLayout.LayoutParams).apply {
            setMargins(0, dimensions.margin(24), 0, 0)
        }

        binding.scanCompletedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensions.textSize(20))
        binding.scanCompletedText.setTextColor(SdkConfig.sdkAppTheme.headerColorInt)
    }

    fun setupView() {
        applyStyles()

        // The document id is stored only when the extra is present and not null; otherwise the
        // view model keeps its previous value.
        if (intent.hasExtra(getString(R.string.doc_key))) {
            intent.getStringExtra(getString(R.string.doc_key))?.let {
                viewModel.state.documentId.value = it
            }
        }

        // Observers are attached before the early location request and viewModel.start, so they
        // are in place for anything those calls post.
        observeViewModel()

        // Request location data early
        requestEarlyLocation()

        viewModel.start(startConfig)
        ActivityStyler.setStatusBarColor(this, SdkConfig.sdkAppTheme.backgroundColorInt)
        ActivityStyler.applyWindowInsets(binding.root)

        // CallbackHolder is global, so this lambda keeps a reference to this activity until
        // onDestroy sets it back to null.
        CallbackHolder.playAnimationCallback = { onAnimationEnd ->
            playCompletionAnimation(onAnimationEnd)
        }

        // Register the flow callback in the SDK Manager using reflection
        val sdkManager = VerifySDKManager.getInstance()
        // Looks up the field by name among the declared fields of the manager's runtime class
        // only; superclass fields are not searched. If the field is not found, nothing happens,
        // and any reflection error is swallowed.
        try {
            val field = sdkManager.javaClass.declaredFields.find { it.name == "verificationFlowCallback" }
            field?.let { 
                it.isAccessible = true
                it.set(sdkManager, CallbackHolder.flowCallback) 
            }
        } catch (e: Exception) {
            // Handle exception silently
        }
    }

    fun requestEarlyLocation() {
        // For example, a second call while the first request is still pending, or after cachedData
        // is filled, only logs and returns.
        if (earlyRequestInProgress || cachedData != null) {
            logger.log("Skipping early location request - already in progress: $earlyRequestInProgress, cached data: ${cachedData != null}")
            return
        }
        
        logger.log("Starting early location request at activity initialization")
        earlyRequestInProgress = true
        
        // Request location data
        PermissionHelper.request(this, RequestCallback(this, LocationRequestCallback(this)))
    }

    /**
     * Each observer is bound to this activity's lifecycle, so LiveData stops delivering to it once
     * the activity is destroyed.
     */
    fun observeViewModel() {
        viewModel.state.verificationSuccess.observe(this, Observer { success ->
            onVerificationSuccess(success)
        })

        viewModel.state.livenessCheckRequested.observe(this, Observer { requested ->
            launchLivenessCheck(requested)
        })

        viewModel.state.windowStateChanged.observe(this, Observer { active ->
            updateWindowState(active)
        })

        viewModel.state.fallbackChanged.observe(this, Observer { requested ->
            onFallbackChanged(requested)
        })

        viewModel.state.scanImage.observe(this, Observer { image ->
            setScanImage(image)
        })

        viewModel.state.previewImage.observe(this, Observer { image ->
            setPreviewImage(image)
        })

        viewModel.state.statusMessage.observe(this, Observer { message ->
            onStatusMessage(message)
        })

        viewModel.state.retryRequested.observe(this, Observer { requested ->
            onRetryRequested(requested)
        })
    }

    private fun onFallbackChanged(requested: Boolean) {
        requestFallbackLocation(requested)
    }

    /**
     * Does nothing when requested is false. reason is true if the session allows or forces
     * fallback; only then is the max-retry text shown, and it is passed on to
     * FallbackLocationCallback.
     */
    fun requestFallbackLocation(requested: Boolean) {
        if (requested) {
            logger.log("Using fallback location request method")

            val reason = AppServices.session.state().fallbackEnabled || AppServices.session.state().fallbackForced

            if (reason) {
                binding.validatingText.text = getString(R.string.scan_max_retry_reach)
            }

            PermissionHelper.request(this, RequestCallback(this, FallbackLocationCallback(this, reason)))
        }
    }

    /**
     * Handles only RESULT_OK and RESULT_CANCELED; any other result code is ignored.
     */
    private fun onLivenessResult(result: ActivityResult) {

        if (result.resultCode == Activity.RESULT_OK) {
            logger.log("LiveNess activity completed successfully")

            var missing = ""
            // For example, with both modes enabled, an active image present and no passive image,
            // missing becomes "passive " and the result is false. In a single-mode setup,
            // capturedImage also counts. With no mode enabled, the result is false and missing
            // stays empty.
            val hasAllRequiredImages = when {
                // For combined configuration: need both active and passive images
                SdkConfig.isActiveLiveNessEnabled && SdkConfig.isPassiveLiveNessEnabled -> {
                    val hasActiveImage = AppServices.session.state().activeImage != null
                    val hasPassiveImage = AppServices.session.state().passiveImage != null
                    val result = hasActiveImage && hasPassiveImage
                    if (!hasActiveImage) missing += "active "
                    if (!hasPassiveImage) missing += "passive "
                    logger.log("Both liveness enabled - Active: ${hasActiveImage}, Passive: ${hasPassiveImage}")
                    result
                }
                
                // For active-only configuration: need active image
                SdkConfig.isActiveLiveNessEnabled -> {
                    val hasActiveImage = AppServices.session.state().activeImage != null || 
                        AppServices.session.state().capturedImage != null
                    if (!hasActiveImage) missing = "active"
                    logger.log("Active-only liveness - Available: ${hasActiveImage}")
                    hasActiveImage
                }
                
                // For passive-only configuration: need passive image
                SdkConfig.isPassiveLiveNessEnabled -> {
                    val hasPassiveImage = AppServices.session.state().passiveImage != null || 
                        AppServices.session.state().capturedImage != null
                    if (!hasPassiveImage) missing = "passive"
                    logger.log("Passive-only liveness - Available: ${hasPassiveImage}")
                    hasPassiveImage
                }
                
                else -> false
            }
            
            if (hasAllRequiredImages) {
                logger.log("All required liveness images captured successfully")
                // The success work runs on the IO dispatcher inside lifecycleScope, so it is
                // cancelled if the activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO, block = LivenessSuccessWork(this@SkipNfcLiveNessActivity))

            } else {

                logger.log("Missing liveness images: $missing")

                logger.log("image is not captured!")
                
                // Set all required flags based on configuration
                if (SdkConfig.isActiveLiveNessEnabled && SdkConfig.isPassiveLiveNessEnabled) {
                    // Combined configuration: both required
                    AppServices.session.state().activeRequired = true
                    AppServices.session.state().passiveRequired = true
                } else if (SdkConfig.isActiveLiveNessEnabled) {
                    // Active-only configuration
                    AppServices.session.state().activeRequired = true
                } else if (SdkConfig.isPassiveLiveNessEnabled) {
                    // Passive-only configuration  
                    AppServices.session.state().passiveRequired = true
                }
                
                // After the step above, this is true whenever at least one mode is enabled. With
                // none enabled, it is true only if a flag was set earlier.
                if (AppServices.session.state().activeRequired || AppServices.session.state().passiveRequired) {
                    binding.validatingText.text = getString(R.string.scan_max_retry_reach)
                }
                // Restarts the flow, then sets the controller's fallbackChanged to true.
                viewModel.flow.startFlow()
                viewModel.controller.state.fallbackChanged.value = true
            }
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            // A cancelled capture takes the same recovery path as missing images when the session
            // allows a retry or a cancel. Otherwise the host is told about the cancellation and
            // the screen closes.
            if (AppServices.session.state().canRetry || AppServices.session.state().canCancel) {
                // Set all required flags based on configuration
                if (SdkConfig.isActiveLiveNessEnabled && SdkConfig.isPassiveLiveNessEnabled) {
                    // Combined configuration: both required
                    AppServices.session.state().activeRequired = true
                    AppServices.session.state().passiveRequired = true
                } else if (SdkConfig.isActiveLiveNessEnabled) {
                    // Active-only configuration
                    AppServices.session.state().activeRequired = true
                } else if (SdkConfig.isPassiveLiveNessEnabled) {
                    // Passive-only configuration  
                    AppServices.session.state().passiveRequired = true
                }
                
                if (AppServices.session.state().activeRequired || AppServices.session.state().passiveRequired) {
                    binding.validatingText.text = getString(R.string.scan_max_retry_reach)
                }
                viewModel.flow.startFlow()
                viewModel.controller.state.fallbackChanged.value = true

            } else {
                // If no callback is registered, the exit is not reported, but the activity still
                // finishes.
                VerifySDKManager.getInstance().callback?.onSDKExit(VerifySDKExitStep.LivenessCancelled)
                finish()
            }
        }
    }

    /**
     * Hides the spinner and text and plays the completion animation up to frame 90. Earlier
     * listeners are removed first, so only one CompletionAnimationListener reacts.
     * CompletionCoroutine runs in lifecycleScope on the main dispatcher while the animation is
     * playing.
     */
    private fun onVerificationSuccess(success: Boolean) {
        if (success) {
            logger.log("handleFinishActivity: Verification successful, showing completion animation")
            
            // Prevent multiple completion animations
            if (completionShown) {
                logger.log("Completion animation already shown, skipping")
                return
            }
            completionShown = true
            
            binding.loader.clearAnimation()
            binding.loader.visibility = View.GONE
            binding.validatingText.visibility = View.GONE
            binding.completeLayout.visibility = View.VISIBLE
            binding.scanCompleteAnimation.setAnimation(R.raw.scan_completed)
            binding.scanCompleteAnimation.setMaxFrame(90)
            binding.scanCompleteAnimation.removeAllAnimatorListeners()
            binding.scanCompleteAnimation.addAnimatorListener(CompletionAnimationListener(this))
            binding.scanCompleteAnimation.playAnimation()

            lifecycleScope.launch(block = CompletionCoroutine(this@SkipNfcLiveNessActivity))
        }
    }

    /**
     * Marks only the enabled modes that do not yet have an image as required, then starts
     * LiveNessActivity through the launcher, whose result comes back to onLivenessResult.
     */
    private fun launchLivenessCheck(requested: Boolean) {
        if (requested) {
            // Set appropriate flags based on configuration
            if (SdkConfig.isActiveLiveNessEnabled && AppServices.session.state().activeImage == null) {
                AppServices.session.state().activeRequired = true
            }
            if (SdkConfig.isPassiveLiveNessEnabled && AppServices.session.state().passiveImage == null) {
                AppServices.session.state().passiveRequired = true
            }
            
            // Start LiveNess activity
            val intent = Intent(this, LiveNessActivity::class.java)
            livenessLauncher.launch(intent)
        }
    }

    private fun updateWindowState(active: Boolean) {
        // Reacts only to false; the window is set active only while the activity is neither
        // finishing nor destroyed.
        if (!active) {
            val shouldEnable = !isFinishing && !isDestroyed
            ThemeHelper.getInstance().setActive(this, shouldEnable)
        }
    }

    private fun setScanImage(image: Bitmap?) {
        // A null image is ignored, so the view keeps the bitmap it already shows.
        image?.let { binding.scanImage.setImageBitmap(it) }
    }

    private fun setPreviewImage(image: Bitmap?) {
        image?.let { binding.previewImage.setImageBitmap(it) }
    }

    // Status messages are not displayed on this screen
    private fun onStatusMessage(message: String) {
    }

    /**
     * For example, the first three retry requests raise retryCount from 0 to 3, and each one
     * resets the UI and calls requestFallbackLocation(true). The fourth request sends one
     * RetryLocationCallback permission request, and any later requests do nothing.
     */
    private fun onRetryRequested(requested: Boolean) {
        if (requested) {
            if (retryCount < maxRetries) {
                retryCount++
                binding.validatingText.text = getString(R.string.validating)
                binding.loader.visibility = View.VISIBLE
                applyStyles()
                requestFallbackLocation(true)
            } else {
                if (!fallbackRequested) {
                    fallbackRequested = true
                    PermissionHelper.request(this, RequestCallback(this, RetryLocationCallback(this)))
                }
            }
        }
    }

    /**
     * Runs ScanImageWork on the IO dispatcher; the caller must be in a coroutine and gets the
     * work's result back on its own context.
     */
    suspend fun processScanImage() = withContext(Dispatchers.IO, ScanImageWork(this@SkipNfcLiveNessActivity))

    suspend fun processCaptureImage() = withContext(Dispatchers.IO, CaptureImageWork(this@SkipNfcLiveNessActivity))

    /**
     * Unlike onVerificationSuccess, this adds its listener on top of any already attached. The
     * frame limit of 90 is set right after playback starts.
     */
    private fun playCompletionAnimation(onComplete: () -> Unit) {
        binding.completeLayout.visibility = View.VISIBLE
        val animationView = binding.scanCompleteAnimation
        animationView.visibility = View.VISIBLE
        animationView.setAnimation(R.raw.scan_completed)
        animationView.addAnimatorListener(AnimationEndListener(animationView, onComplete))
        animationView.playAnimation()
        animationView.setMaxFrame(90)

    }

    /**
     * Shrinks the bitmap to fit within 1024x1024 while keeping its aspect ratio. For example,
     * 4000x3000 gives ratio min(0.256, 0.341) = 0.256, so the result is 1024x768. A bitmap already
     * within the limits is returned as is.
     */
    fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val maxWidth = 1024
        val maxHeight = 1024
        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) return bitmap
        val ratio = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        val newWidth = (bitmap.width * ratio).toInt()
        val newHeight = (bitmap.height * ratio).toInt()
        val scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        // The source bitmap is recycled when a new one was created, so callers must not use the
        // bitmap they passed in afterwards.
        if (bitmap != scaled) bitmap.recycle()
        return scaled
    }

    fun registerBackHandler() {
        // While backEnabled is true or null, the back press is consumed and ignored. Once it is
        // false, the callback disables itself for good and hands the press back to the dispatcher.
        onBackPressedDispatcher.addCallback(this) {
            if (viewModel.state.backEnabled.value == false) {
                // Disable this callback so the back press reaches the default handling
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Resets the theme, clears the view model state, then nulls the same manager field set in
     * setupView, with errors swallowed in the same way. Clearing playAnimationCallback stops the
     * global holder from keeping this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        ThemeHelper.getInstance().reset(this)
        viewModel.state.clear()
        
        // Clear the flow callback in the SDK Manager
        VerifySDKManager.getInstance().apply {
            try {
                val field = javaClass.declaredFields.find { it.name == "verificationFlowCallback" }
                field?.let { 
                    it.isAccessible = true
                    it.set(this, null) 
                }
            } catch (e: Exception) {
                // Handle exception silently
            }
        }

        CallbackHolder.playAnimationCallback = null
    }

}
