/*
 * Holds a coordinate pair as two doubles, compared by value.
 */
package rentabex.verify.sdk.model

data class Location(val latitude: Double, val longitude: Double)
