package rentabex.verify.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Observer

import java.util.Locale

import app.core.AppServices
import l.AuthState
import l.ErrorResult
import l.InitSuccessState
import logging.Logger

import app.passport.CallbackHolder
import app.passport.DimensionConverter
import app.passport.LocaleConfigFactory
import app.passport.SupportedLocales

import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerifySDKCallback
import rentabex.verify.sdk.model.VerifySdkEnvironment
import rentabex.verify.sdk.ui.MainScreen
import rentabex.verify.sdk.ui.theme.AppTheme
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import t.AuthViewModel
import viewmodel.LivenessViewModel
import t.VerificationViewModel

import app.vpn.VpnManager

import v.NoAccessDialogBinding

import k.FontLoader
import k.FontWeight
import j.ActivityHolder
import h.AuthRequest

/**
 * Internal implementation of the VerifySDKManager interface.
 *
 * This class orchestrates the entire SDK workflow, including initialization, authentication,
 * and document scanning. It manages the SDK's state, communicates with ViewModels for
 * business logic, and interacts with the UI layer to display scanning results and dialogs.
 * It also stops VPN monitoring before a scan starts.
 */
internal class VerifySdkManagerImpl : VerifySDKManager, KoinComponent {

    init {
        SdkStarter.start(SdkStarter.currentApplication())
    }

    /**
     * Sets the environment for the SDK.
     *
     * @param env The target environment.
     */
    override fun setEnvironment(env: VerifySdkEnvironment) {
        // Both the selected environment and its derived config are updated, so they stay in step.
        SdkConfig.setSelectedEnvironment(env)
        SdkConfig.updateEnvironmentConfig(env)
        logger.i("Environment set to $env")
    }

    /**
     * Only one listener is held. Setting a new one replaces the previous one.
     */
    override var callback: VerifySDKCallback? = null
        /**
         * Sets an optional callback listener for receiving SDK events.
         *
         * @param sdkListener The listener to be registered. Pass null to unregister.
         */
        set(sdkListener) {
            field = sdkListener
            logger.i("SDK callback listener has been " + (if (sdkListener != null) "set" else "cleared"))
        }
        /**
         * Retrieves the currently registered SDK event listener.
         *
         * @return The current listener, or null if none is registered.
         */
        get() {
            logger.i("getCallback() called, callback is: ${if (field != null) "set" else "null"}")
            return field
        }

    private val authViewModel: AuthViewModel by inject()
    private val verificationViewModel: VerificationViewModel by inject()
    private val livenessViewModel: LivenessViewModel by inject()
    private val context: Context by inject()
    private val logger = Logger("VerifySDKManager")

    private var authObserver: Observer<AuthState>? = null
    private var scanObserver: Observer<ScanDocumentResult>? = null

    /** Set by the liveness screen (by reflection, from CallbackHolder.flowCallback); told each verdict. */
    private var verificationFlowCallback: ((Boolean) -> Unit)? = null

    /**
     * Initializes the SDK with provided keys and configuration. This performs the initial
     * authentication and configuration fetch from the server.
     *
     * @param sdkKey The public key for the SDK.
     * @param sdkSecret The secret key for the SDK.
     * @param languageType The language code for the SDK UI (e.g., "en", "ar").
     * @param extraData Additional context data for the initialization request.
     * @param callback Receives the result of the initialization.
     */
    override fun initialize(
        sdkKey: String,
        sdkSecret: String,
        languageType: String,
        extraData: ExtraData?,
        callback: AuthCallback
    ) {
        // Reset state for re-initialization
        SdkConfig.clear()
        // observeForever observers are not tied to any lifecycle, so observers from an earlier
        // initialize are removed here. Otherwise they would keep firing and deliver results to
        // callbacks the caller has replaced.
        authObserver?.let { authViewModel.authResult.removeObserver(it) }
        scanObserver?.let { verificationViewModel.verificationResult.removeObserver(it) }
        authObserver = null
        scanObserver = null
        authViewModel.authRequest.value = null
        authViewModel.authResult.value = null // else observeForever hands the last login's answer to this call
        verificationViewModel.verificationResult.value = null
        verificationViewModel.reset()
        livenessViewModel.handler.clear()
        logger.i("VerifySDKManager instance and observers have been reset.")

        logger.i("Starting initialization with SDK Keys")

        // finalLanguageCode is always "ar" or "en". A blank value follows the device language, any
        // case of "ar" or "en" is kept, and any other code falls back to "en".
        val finalLanguageCode = if (languageType.isBlank()) {
            try {
                // Reads the first entry of the locale list on API 33 and above, otherwise the
                // deprecated single locale. Any exception falls back to "en".
                val systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.resources.configuration.locales[0]
                } else {
                    @Suppress("DEPRECATION")
                    context.resources.configuration.locale
                }
                if (systemLocale?.language?.equals("ar", ignoreCase = true) == true) "ar" else "en"
            } catch (_: Exception) {
                "en"
            }
        } else if (languageType.equals("ar", ignoreCase = true)) {
            "ar"
        } else if (languageType.equals("en", ignoreCase = true)) {
            "en"
        } else {
            "en"
        }

        with(context) {
            val sharedPref = getSharedPreferences("sp", Context.MODE_PRIVATE)
            // apply() writes asynchronously, so the stored "preferred_locale" may not be on disk
            // yet when initialize returns.
            sharedPref.edit().putString("preferred_locale", finalLanguageCode).apply()
        }
        val supportedLocales = SupportedLocales.getSupportedLocales
        val localeToUse = if (finalLanguageCode == "sys_def") {
            val systemLangCode = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]?.language
            if (systemLangCode in supportedLocales) systemLangCode else "en"
        } else {
            finalLanguageCode
        } ?: "en"

        val localeObj = Locale(localeToUse)
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
        // The JVM default locale is set on every call, even when the resource configuration is
        // left as it is.
        Locale.setDefault(localeObj)

        // The comparison covers the whole locale string. For example, a current "en_US" against
        // "en" differs, so the configuration is still rewritten.
        if (!current.toString().equals(localeObj.toString(), ignoreCase = true)) {
            val config = LocaleConfigFactory.createConfiguration(localeObj)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }

        authObserver = Observer { result ->
            when (result) {
                is InitSuccessState -> {
                    logger.i("SDK initialization successful: " + result.response?.toString())
                    val response = result.response
                    val authData = response?.data
                    val sdkConfig = authData?.sdkConfig
                    // If the response, its data or sdkConfig is null, success is still reported
                    // but SdkConfig keeps its cleared values.
                    if (response != null && authData != null && sdkConfig != null) {
                        val appTheme = AppTheme(
                            primaryColorCode = sdkConfig.colorTheme.primaryColorCode,
                            secondaryColorCode = sdkConfig.colorTheme.secondaryColorCode,
                            backgroundColorCode = sdkConfig.colorTheme.backgroundColorCode,
                            headerColorCode = "#000000"
                        )
                        SdkConfig.updateConfig(
                            sandboxSdkKey = sdkConfig.sandboxSdkKey,
                            sandboxSdkSecret = sdkConfig.sandboxSdkSecret,
                            projectId = sdkConfig.id,
                            projectName = sdkConfig.name,
                            projectDescription = sdkConfig.description,
                            isNfcEnabled = sdkConfig.isNfcScanningEnabled,
                            isFaceMatchEnabled = sdkConfig.isFaceMatchingEnabled,
                            isLivenessEnabled = sdkConfig.isActiveLivenessEnabled,
                            isPassiveLivenessEnabled = sdkConfig.isPassiveLivenessEnabled,
                            isOcrEnabled = sdkConfig.isOcrEnabled,
                            isMrzEnabled = sdkConfig.isMrzEnabled,
                            callbackProtocol = sdkConfig.callbackProtocol,
                            callbackHost = sdkConfig.callbackHost,
                            showInstructions = sdkConfig.showInstructions,
                            isNfcSkippable = sdkConfig.isNfcSkippable,
                            nfcMaximumRetries = sdkConfig.nfcMaximumRetries ?: 0,
                            nfcCountCancelAsRetry = sdkConfig.nfcCountCancelAsRetry,
                            appTheme = appTheme,
                            sdkAppFontFamily = sdkConfig.fontFamily.name,
                            extraData = extraData,
                            isMala2aaCheckEnabled = sdkConfig.isMala2aaCheckEnabled,
                            isSkippableConsentBehavior = sdkConfig.isSkippableConsentBehavior
                        )
                    }
                    // Told after the config is in, so the host may call verify from here.
                    callback.initializeResponse(true, result.response?.message)

                }

                is ErrorResult -> {
                    logger.i("Initialization failed: ${result.message}")
                    SdkConfig.setSdkStatus(SDKStatus.FAILED)
                    callback.initializeResponse(false, result.message)
                }

                else -> {}
            }
        }

        authObserver?.let {
            authViewModel.authResult.observeForever(it)
        }

        // The login request is sent only after the observer is attached.
        authViewModel.login(AuthRequest(sdkKey, sdkSecret))
    }

    /**
     * Initiates the document scanning and verification process.
     *
     * @param documentType The type of document to be scanned.
     * @param callback A lambda to be called with the result of the scan.
     */
    override fun verify(
        documentType: DocumentType,
        callback: (ScanDocumentResult.ScanDocumentResponse) -> Unit
    ) {
        // Stop VPN monitoring and reset its state
        VpnManager.providerInstance.stopMonitoring()

        if (documentType == DocumentType.OTHER){
            logger.i("Invalid document type: ${documentType.displayName}")
            callback.invoke(
                ScanDocumentResult.ScanDocumentResponse(
                    result = false,
                    context.getString(R.string.invalid_document_type),
                    problemSeverity = ""
                )
            )
            return

        }

        // Only the INITIALIZED status lets a scan start. Every other status answers at once with a
        // failed response.
        if (SdkConfig.sdkStatus == SDKStatus.INITIALIZED) {
            logger.i("scanDocument called with DocumentType: ${documentType.displayName}")
            SdkConfig.setViewType(documentType)
            // An earlier verify's observer and answer would otherwise reach this run's callback.
            scanObserver?.let { verificationViewModel.verificationResult.removeObserver(it) }
            verificationViewModel.verificationResult.value = null
            scanObserver = Observer { scanResult ->

                if (scanResult is ScanDocumentResult.ScanDocumentResponse) {
                    verificationFlowCallback?.invoke(scanResult.result)

                    // A failed scan only raises handler.failed. The caller's callback is not
                    // invoked for it.
                    if (!scanResult.result) {
                        livenessViewModel.handler.failed.value = true
                        return@Observer
                    }

                    // The caller's callback runs only inside completionHandler, so it is never
                    // called while completionHandler is null. completed is set only after the
                    // callback returns.
                    CallbackHolder.completionHandler?.invoke {
                        callback(scanResult)

                        livenessViewModel.handler.completed.value = true
                    }
                }
            }
            scanObserver?.let { verificationViewModel.verificationResult.observeForever(it) }
            with(SdkConfig) {
                when {
                    // MainScreen opens if at least one of OCR, NFC, active liveness or passive
                    // liveness is enabled.
                    isOcrEnabled || isNfcScanningEnabled || isActiveLiveNessEnabled || isPassiveLiveNessEnabled -> {
                        val intent = Intent(context, MainScreen::class.java)
                        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
                        // context that is not an Activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }

                    else -> {
                        // With no current activity, no dialog is shown and the caller's callback
                        // is not invoked.
                        val activity = ActivityHolder.currentActivity?.get()
                        if (activity != null) {
                            showNoAccessDialog(activity)
                        }
                    }
                }
            }
        } else {
            logger.i("Failed to initialize SDK")
            callback.invoke(
                ScanDocumentResult.ScanDocumentResponse(
                    result = false,
                    description = "Failed to initialize SDK",
                    problemSeverity = ""
                )
            )
        }

    }

    /**
     * Retrieves the result of a previously submitted document verification.
     *
     * @param verificationId The unique ID of the verification.
     * @param callback A lambda to be called with the scan result.
     */
    override fun getVerificationResult(
        verificationId: String,
        callback: (ScanDocumentResult.GetScanResultResponse) -> Unit
    ) {
        // Detaching the scan observer keeps a pending verify observer from also receiving this
        // lookup's result.
        scanObserver?.let { verificationViewModel.verificationResult.removeObserver(it) }
        logger.i("getScanResult called with verificationId: $verificationId")

        if (SdkConfig.sdkStatus == SDKStatus.INITIALIZED) {
            // registerToken!! throws if no token is set, even when the status is INITIALIZED.
            verificationViewModel.getVerificationResult(
                token = SdkConfig.registerToken!!,
                appKey = AppServices.getInstance().appKey,
                verificationId = verificationId
            )

            // One-shot observer: it detaches itself on the first GetScanResultResponse and ignores
            // other result types. The request is sent before it is attached, but LiveData passes
            // the latest value to a new observer, so an early result is still delivered.
            scanObserver = Observer { lookupResult ->
                if (lookupResult is ScanDocumentResult.GetScanResultResponse) {
                    scanObserver?.let { verificationViewModel.verificationResult.removeObserver(it) }
                    scanObserver = null
                    callback.invoke(lookupResult)
                }
            }
            scanObserver?.let {
                verificationViewModel.verificationResult.observeForever(it)
            }
        } else {
            logger.i("SDK not initialized")
            callback.invoke(
                ScanDocumentResult.GetScanResultResponse(
                    result = false,
                    verificationId = verificationId,
                    status = null,
                    verification = null,
                    message = "Failed to initialize SDK"
                )
            )
        }
    }

    /**
     * Submits verification data to the server.
     *
     * @param verification The data model containing the verification outcome.
     */
    override fun submitVerification(verification: DocumentVerification) {
        // There is no status check here. registerToken!! throws if no token is set.
        verificationViewModel.submitVerification(
            token = SdkConfig.registerToken!!,
            appKey = AppServices.getInstance().appKey,
            verification = verification
        )
    }

    /**
     * Submits details about failed verification artifacts to the server.
     *
     * @param verification The data model containing information about the failure.
     */
    override fun failedArtifactsVerification(verification: DocumentVerification) {
        // As with submitVerification, this throws if registerToken is null.
        verificationViewModel.failedArtifactsVerification(
            token = SdkConfig.registerToken!!,
            appKey = AppServices.getInstance().appKey,
            verification = verification
        )
    }

    /**
     * Shows a "No Access" dialog using ViewBinding, styled with the SDK config
     * (font, primary/background/header color, radius, spacing).
     *
     * Tapping the button card dismisses the dialog.
     */
    private fun showNoAccessDialog(activity: Activity) {
        // The delegate resolves the converter from Koin on first access, not at declaration.
        val dimensionConverter: DimensionConverter by inject()
        val dialog = Dialog(activity)
        // The no-title feature must be requested before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Inflate the binding with the dialog's LayoutInflater
        val binding = NoAccessDialogBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(binding.root)

        binding.header.visibility = View.GONE
        binding.subtitle.visibility = View.GONE
        binding.divider.visibility = View.GONE
        binding.spacer.visibility = View.GONE

        binding.title.text = context.getString(R.string.no_access_feature)
        binding.title.gravity = Gravity.CENTER
        binding.button.text = context.getString(R.string.btn_no_access_feature)

        val buttonPad = dimensionConverter.dp(16)
        binding.buttonContainer.setPadding(
            buttonPad,
            buttonPad,
            buttonPad,
            buttonPad
        )

        binding.iconView.layoutParams = binding.iconView.layoutParams.apply {
            width = dimensionConverter.width(56)
            height = dimensionConverter.height(56)
        }
        // The cast expects iconView to sit in a LinearLayout and throws ClassCastException
        // otherwise. Reassigning layoutParams afterwards makes the margin change take effect.
        val marginLP = binding.iconView.layoutParams as LinearLayout.LayoutParams
        marginLP.setMargins(
            0,  // left
            dimensionConverter.dp(8),  // top
            0,  // right
            0   // bottom
        )
        binding.iconView.layoutParams = marginLP

        binding.title.setTextColor(SdkConfig.sdkAppTheme.headerColorInt)
        // The sizes are given in pixels because the converter returns pixel values, not sp.
        binding.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionConverter.textSize(16))
        val titleLp = binding.title.layoutParams as LinearLayout.LayoutParams
        titleLp.setMargins(
            dimensionConverter.dp(6),  // left
            dimensionConverter.dp(16),  // top
            0,  // right
            0   // bottom
        )
        binding.title.layoutParams = titleLp
        val cardLP = binding.card.layoutParams as LinearLayout.LayoutParams
        cardLP.setMargins(
            0,  // left
            dimensionConverter.dp(16),  // top
            0,  // right
            0   // bottom
        )
        binding.card.layoutParams = cardLP
        binding.card.setCardBackgroundColor(SdkConfig.sdkAppTheme.primaryColorInt)
        binding.button.typeface = FontLoader.load(context, FontWeight.MEDIUM)
        binding.button.setTextColor(SdkConfig.sdkAppTheme.backgroundColorInt)
        val verticalPadding = dimensionConverter.dp(12)
        binding.button.setPadding(0, verticalPadding, 0, verticalPadding)
        binding.card.radius = dimensionConverter.radius(8)
        binding.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionConverter.textSize(16))
        // Only the card dismisses the dialog. The dialog stays cancelable with back or an outside
        // touch, since that is not changed here.
        binding.card.setOnClickListener { dialog.dismiss() }

        dialog.show()

        // Dialog creates its window in the constructor, so window is non-null here. These window
        // settings are applied after show().
        dialog.window!!.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            attributes.windowAnimations = R.style.DialogAnimation
            // Bottom gravity with full width and wrap-content height pins the dialog to the bottom
            // edge.
            setGravity(Gravity.BOTTOM)
        }
    }
}
