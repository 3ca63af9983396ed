package app.liveness

import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.core.AppServices

/**
 * The liveness screen's state, also the SDK manager's `handler`: its `failed` is [retryRequested]
 * and its `completed` is [verificationSuccess], so the backend's verdict reaches the screen as is.
 */
class LivenessViewState {
    /** False: back leaves the screen; true: back is held (a verification is being submitted). */
    val backEnabled = MutableLiveData(false)
    val documentId = MutableLiveData<String>()
    val verificationSuccess = MutableLiveData<Boolean>()
    val livenessCheckRequested = MutableLiveData<Boolean>()
    val windowStateChanged = MutableLiveData<Boolean>()
    val fallbackChanged = MutableLiveData<Boolean>()
    val scanImage = MutableLiveData<Bitmap?>()
    val previewImage = MutableLiveData<Bitmap?>()
    val statusMessage = MutableLiveData<String>()
    val retryRequested = MutableLiveData<Boolean>()

    val failed: MutableLiveData<Boolean> get() = retryRequested
    val completed: MutableLiveData<Boolean> get() = verificationSuccess

    // The run's progress, kept by LivenessViewModel.
    var started = false
    var locationRequested = false
    var restarts = 0

    /** Ends the run: the flags go back to false (never null, the screen's observers take Boolean) and the session is reset. */
    fun clear() {
        listOf(backEnabled, verificationSuccess, livenessCheckRequested, fallbackChanged, retryRequested).forEach { set(it, false) }
        set(scanImage, null)
        set(previewImage, null)
        started = false; locationRequested = false; restarts = 0
        AppServices.session.state().reset()
    }

    private fun <T> set(data: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }
}
