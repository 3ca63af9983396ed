/*
 * Holds process-wide mutable settings that the screens read, for example the OCR, liveness and
 * instruction flags that MainScreen and the scan screen check. updateConfig writes the login
 * configuration and marks the SDK INITIALIZED; clear restores the defaults and NOT_INITIALIZED.
 * Choosing an environment takes two calls: setSelectedEnvironment stores the enum,
 * updateEnvironmentConfig recomputes baseUrl, and neither calls the other. clear touches neither
 * environment nor baseUrl.
 */
package rentabex.verify.sdk.utils

import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.VerifySdkEnvironment
import rentabex.verify.sdk.ui.theme.AppTheme

/**
 * The SDK's configuration: the project config from login, the token, the environment's base URL
 * and the run state. clear() resets everything except the environment.
 */
object SdkConfig {
    /**
     * The defaults here match what clear() restores, so both places must change together.
     */
    var sdkAppTheme = AppTheme()
    var sdkAppFontFamily = ""
    var isActiveLiveNessEnabled = false
    var isPassiveLiveNessEnabled = false
    var isNfcScanningEnabled = false
    var isFaceMatchEnabled = false
    var isOcrEnabled = false
    var mrzEnabled = false
    var isMala2aaCheckEnabled = false
    var isSkippableConsentBehavior = false
    var showInstructions = false
    var isNfcSkippable = false
    var nfcMaximumRetries = 0
    var nfcCountCancelAsRetry = false
    var sandboxSdkKey: String? = null
    var sandboxSdkSecret: String? = null
    var projectId: String? = null
    var projectName: String? = null
    var projectDescription: String? = null
    var callbackProtocol: String? = null
    var callbackHost: String? = null
    var registerToken: String? = null
    var isExtraData: ExtraData? = null

    private var environment = VerifySdkEnvironment.Production
    /**
     * Computed once when the object is initialised, from the default Production; after that it
     * changes only by assignment or by updateEnvironmentConfig.
     */
    var baseUrl: String = urlOf(environment)

    // Plain backing fields: a `var` would clash with the setX functions on the JVM.
    private var status = SDKStatus.NOT_INITIALIZED
    private var documentType: DocumentType? = null
    /**
     * Read-only views; their only writers are the set functions, clear() and updateConfig.
     */
    val sdkStatus: SDKStatus get() = status
    val viewType: DocumentType? get() = documentType

    /**
     * Returns the same value as mrzEnabled.
     */
    fun isMrzEnabled(): Boolean = mrzEnabled

    fun setSdkStatus(s: SDKStatus) {
        status = s
    }

    fun setViewType(t: DocumentType?) {
        documentType = t
    }

    fun setSelectedEnvironment(env: VerifySdkEnvironment) {
        environment = env
    }

    /** Points baseUrl at the setting of env (system properties verify.url.production / .staging). */
    fun updateEnvironmentConfig(env: VerifySdkEnvironment) {
        // Uses the argument and not the stored environment, so it also works for an environment
        // that was never selected.
        baseUrl = urlOf(env)
    }

    private fun urlOf(env: VerifySdkEnvironment): String {
        val url = when (env) {
            VerifySdkEnvironment.Production -> System.getProperty("verify.url.production", "https://verify.example.com/")
            VerifySdkEnvironment.Staging -> System.getProperty("verify.url.staging", "https://staging.verify.example.com/")
        }
        // Ensures a trailing slash: a setting ending in api becomes api/, and one already ending
        // in api/ is kept.
        return if (url.endsWith("/")) url else "$url/"
    }

    fun clear() {
        sdkAppTheme = AppTheme()
        sdkAppFontFamily = ""
        isActiveLiveNessEnabled = false
        isPassiveLiveNessEnabled = false
        isNfcScanningEnabled = false
        isFaceMatchEnabled = false
        isOcrEnabled = false
        mrzEnabled = false
        isMala2aaCheckEnabled = false
        isSkippableConsentBehavior = false
        showInstructions = false
        isNfcSkippable = false
        nfcMaximumRetries = 0
        nfcCountCancelAsRetry = false
        sandboxSdkKey = null
        sandboxSdkSecret = null
        projectId = null
        projectName = null
        projectDescription = null
        callbackProtocol = null
        callbackHost = null
        registerToken = null
        isExtraData = null
        status = SDKStatus.NOT_INITIALIZED
        documentType = null
    }

    /** Takes the project configuration from the login answer; the SDK is then INITIALIZED. */
    fun updateConfig(
        sandboxSdkKey: String?,
        sandboxSdkSecret: String?,
        projectId: String?,
        projectName: String?,
        projectDescription: String?,
        isNfcEnabled: Boolean,
        isFaceMatchEnabled: Boolean,
        isLivenessEnabled: Boolean,
        isPassiveLivenessEnabled: Boolean,
        isOcrEnabled: Boolean,
        isMrzEnabled: Boolean,
        callbackProtocol: String?,
        callbackHost: String?,
        showInstructions: Boolean,
        isNfcSkippable: Boolean,
        nfcMaximumRetries: Int,
        nfcCountCancelAsRetry: Boolean,
        appTheme: AppTheme,
        sdkAppFontFamily: String,
        extraData: ExtraData?,
        isMala2aaCheckEnabled: Boolean,
        isSkippableConsentBehavior: Boolean
    ) {
        // The parameters share the property names, so this. is needed to assign to the object.
        this.sandboxSdkKey = sandboxSdkKey
        this.sandboxSdkSecret = sandboxSdkSecret
        this.projectId = projectId
        this.projectName = projectName
        this.projectDescription = projectDescription
        // Some names differ: isNfcEnabled feeds isNfcScanningEnabled, isLivenessEnabled feeds
        // isActiveLiveNessEnabled, and isMrzEnabled feeds mrzEnabled.
        this.isNfcScanningEnabled = isNfcEnabled
        this.isFaceMatchEnabled = isFaceMatchEnabled
        this.isActiveLiveNessEnabled = isLivenessEnabled
        this.isPassiveLiveNessEnabled = isPassiveLivenessEnabled
        this.isOcrEnabled = isOcrEnabled
        this.mrzEnabled = isMrzEnabled
        this.callbackProtocol = callbackProtocol
        this.callbackHost = callbackHost
        this.showInstructions = showInstructions
        this.isNfcSkippable = isNfcSkippable
        this.nfcMaximumRetries = nfcMaximumRetries
        this.nfcCountCancelAsRetry = nfcCountCancelAsRetry
        this.sdkAppTheme = appTheme
        this.sdkAppFontFamily = sdkAppFontFamily
        this.isExtraData = extraData
        this.isMala2aaCheckEnabled = isMala2aaCheckEnabled
        this.isSkippableConsentBehavior = isSkippableConsentBehavior
        // The status is set only after every field has been written.
        status = SDKStatus.INITIALIZED
    }
}
