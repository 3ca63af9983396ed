package viewmodel

import android.location.Location
import androidx.lifecycle.ViewModel
import app.core.AppServices
import app.liveness.LivenessViewState
import app.passport.CallbackHolder
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The one liveness view model (a Koin single). The screen's [state] and
 * the SDK manager's [handler] are one LivenessViewState; [flow] and [controller] are this model.
 */
class LivenessViewModel : ViewModel() {
    val state = LivenessViewState()
    val handler: LivenessViewState get() = state
    val flow: LivenessViewModel get() = this
    val controller: LivenessViewModel get() = this

    /** The device location the liveness screen's location callbacks read last. */
    val location = MutableStateFlow<Location?>(null)

    /** A run's settings: the document type (the intent's doc_key) and how many restarts a cancel may use. */
    data class StartConfig(val documentType: String?, val maxRetries: Int)

    private var config = StartConfig(null, 0)

    init {
        // Told each verdict by the manager (verificationFlowCallback): a refusal ends the submission, so back works again.
        CallbackHolder.flowCallback = { accepted -> if (!accepted) state.backEnabled.value = false }
    }

    /** Starts a run once (until state.clear()); the capture opens when the location request has answered too. */
    fun start(config: StartConfig) {
        if (state.started) return
        state.started = true
        this.config = config
        config.documentType?.let { state.documentId.value = it }
        AppServices.session.state().canRetry = config.maxRetries > 0
        state.backEnabled.value = false
        if (state.locationRequested) state.livenessCheckRequested.value = true
    }

    /** The early location request has answered (granted or not). */
    fun onLocationRequested() {
        if (state.locationRequested) return
        state.locationRequested = true
        if (state.started) state.livenessCheckRequested.value = true
    }

    /** Captures again: drops the images taken, counts the restart against maxRetries, opens the capture. */
    fun startFlow() {
        val session = AppServices.session.state()
        session.activeImage = null; session.passiveImage = null; session.capturedImage = null
        state.restarts++
        session.canRetry = state.restarts < config.maxRetries
        state.backEnabled.value = false
        state.livenessCheckRequested.value = true
    }

    /** After a refused verification (handler.failed): clears the request and captures again. */
    fun retryIfRequested() {
        if (state.retryRequested.value != true) return
        state.retryRequested.value = false
        startFlow()
    }
}
