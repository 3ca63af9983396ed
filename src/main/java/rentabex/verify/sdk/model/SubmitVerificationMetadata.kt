/*
 * Holds the device, app and location details sent with a verification submission, mapped to
 * snake_case JSON keys for Gson through each property's SerializedName annotation. The location is
 * a nested SubmitVerificationLocation object and extraData a nested ExtraData object; only the
 * properties declared nullable default to null.
 */
package rentabex.verify.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Because the required deviceId follows several parameters that have defaults, a caller who skips
 * any of those defaults must pass deviceId, and every argument after it, by name.
 */
data class SubmitVerificationMetadata(
    @SerializedName("timestamp")
    val timestamp: String,

    @SerializedName("location")
    val location: SubmitVerificationLocation,

    @SerializedName("device_ipv4")
    val deviceIp4: String,

    @SerializedName("device_ipv6")
    val deviceIp6: String,

    /**
     * An identifier for the operating system
     */
    @SerializedName("system_name")
    val systemName: String,

    /**
     * Version number for the operating system
     */
    @SerializedName("system_version")
    val systemVersion: String,

    /**
     * Version number for the app
     */
    @SerializedName("app_version")
    val appVersion: String,

    /**
     * An identifier specific to the device running the app.
     */
    @SerializedName("device_identifier")
    val deviceIdentifier: String,

    @SerializedName("device_type")
    val deviceType: String,

    @SerializedName("gender")
    val gender: String? = null,

    @SerializedName("malaa_consent_given")
    val malaaConsentGiven: Boolean? = null,

    @SerializedName("extra_data")
    val extraData: ExtraData? = null,

    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("vpn_used")
    val vpnUsed: Boolean? = null,

    @SerializedName("network_type")
    val network_type: String? = null,

    @SerializedName("sdk_version")
    val sdkVersion: String? = null
)
