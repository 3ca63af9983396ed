/*
 * Names the three states of SDK initialization: before, succeeded, failed.
 */
package rentabex.verify.sdk.model

enum class SDKStatus { NOT_INITIALIZED, INITIALIZED, FAILED }
