/*
 * Models the login response: AuthResponse wraps AuthData, which holds the token, app identity and
 * project configuration. The configuration nests colour and font settings.
 */
package rentabex.verify.sdk.model

/** The login answer. */
data class AuthResponse(val message: String?, val data: AuthData?)

/**
 * Each field is nullable with no default, so readers must handle null for any of them.
 */
data class AuthData(
    val token: String?,
    val appId: String?,
    val appKey: String?,
    val sdkConfig: SdkConfigResponse?
)

/** The project configuration sent at login (field names as the backend sends them). */
data class SdkConfigResponse(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val sandboxSdkKey: String? = null,
    val sandboxSdkSecret: String? = null,
    val isNfcScanningEnabled: Boolean = false,
    val isFaceMatchingEnabled: Boolean = false,
    val isActiveLivenessEnabled: Boolean = false,
    val isPassiveLivenessEnabled: Boolean = false,
    val isOcrEnabled: Boolean = false,
    val isMrzEnabled: Boolean = false,
    val callbackProtocol: String? = null,
    val callbackHost: String? = null,
    val showInstructions: Boolean = false,
    val isNfcSkippable: Boolean = false,
    val nfcMaximumRetries: Int? = null,
    val nfcCountCancelAsRetry: Boolean = false,
    val isMala2aaCheckEnabled: Boolean = false,
    val isSkippableConsentBehavior: Boolean = false,
    val colorTheme: ColorTheme = ColorTheme(),
    val fontFamily: FontFamily = FontFamily()
)

/**
 * Colours are hex strings; the defaults are six-digit #RRGGBB values, used whenever this is built
 * without arguments.
 */
data class ColorTheme(
    val primaryColorCode: String = "#1A73E8",
    val secondaryColorCode: String = "#5F6368",
    val backgroundColorCode: String = "#FFFFFF"
)

data class FontFamily(val name: String = "")
