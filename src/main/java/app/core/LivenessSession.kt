package app.core

import android.graphics.Bitmap

/** The liveness run shared by SkipNfcLiveNessActivity and LiveNessActivity. */
class LivenessSession {
    private val state = LivenessSessionState()

    fun state(): LivenessSessionState = state
}

/** Flags of the liveness run and the images LiveNessActivity took (upright bitmaps). */
class LivenessSessionState {
    var fallbackEnabled = false
    var fallbackForced = false
    var activeRequired = false
    var passiveRequired = false
    /** True while a cancelled capture may still be restarted (maxRetries not used up). */
    var canRetry = false
    var canCancel = false
    var activeImage: Bitmap? = null
    var passiveImage: Bitmap? = null
    /** The image taken when no active/passive image was asked for. */
    var capturedImage: Bitmap? = null

    fun reset() {
        fallbackEnabled = false; fallbackForced = false; activeRequired = false; passiveRequired = false
        canRetry = false; canCancel = false
        activeImage = null; passiveImage = null; capturedImage = null
    }
}
