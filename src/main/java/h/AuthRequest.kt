package h

/** The login body. */
data class AuthRequest(val sdkKey: String, val sdkSecret: String)
