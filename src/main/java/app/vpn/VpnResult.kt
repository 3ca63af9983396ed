/*
 * Immutable record bundling a detected flag, score, confidence, untyped method list, details and
 * optional reason.
 */
package app.vpn

data class VpnResult(
    val detected: Boolean,
    val score: Int,
    val confidence: Double,
    val methods: List<*>,
    val details: Map<*, *>,
    val debugReason: String?
)
