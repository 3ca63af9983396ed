/*
 * A location as two required doubles, latitude first, then longitude.
 */
package rentabex.verify.sdk.model

data class SubmitVerificationLocation(val latitude: Double, val longitude: Double)
