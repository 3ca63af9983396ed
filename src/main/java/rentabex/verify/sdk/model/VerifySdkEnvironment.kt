package rentabex.verify.sdk.model

/** Backend environment; each maps to a base URL setting (see SdkConfig.updateEnvironmentConfig). */
enum class VerifySdkEnvironment { Production, Staging }
