/*
 * Holds device and session metadata as a Gson-mapped data class; each property is written and read
 * under the snake_case JSON key given by its SerializedName annotation.
 */
package rentabex.verify.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * The IPv4 and IPv6 fields are nullable but have no default, so callers must pass them, even as
 * null. The six nullable fields from gender onward default to null and may be left out.
 * deviceIdentifier and deviceId map to separate keys.
 */
data class MetaDataModel(
    @SerializedName("timestamp")
    val timestamp: String,
    @SerializedName("location")
    val location: Location,
    @SerializedName("device_ipv4")
    val deviceIp4: String?,
    @SerializedName("device_ipv6")
    val deviceIp6: String?,
    @SerializedName("system_name")
    val systemName: String,
    @SerializedName("system_version")
    val systemVersion: String,
    @SerializedName("app_version")
    val appVersion: String,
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
    val networkType: String? = null,
    @SerializedName("sdk_version")
    val sdkVersion: String? = null,
)
