package core

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/**
 * Adapts the location permission's answer (from PermissionHelper) to a location step of the
 * liveness screen: when granted, the device location is read into the view model; then the step
 * is told.
 */
class RequestCallback(private val activity: SkipNfcLiveNessActivity, private val step: Step) {

    /** A location step; [fresh] asks for a new fix even when one is known. */
    abstract class Step(protected val activity: SkipNfcLiveNessActivity, val fresh: Boolean) {
        abstract fun done()
    }

    fun onResult(granted: Boolean) {
        if (granted) readLocation()
        step.done()
    }

    @Suppress("DEPRECATION")
    private fun readLocation() {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val target = activity.viewModel.location
        manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { target.value = it }
        val provider = manager.getProviders(true).firstOrNull { it != LocationManager.PASSIVE_PROVIDER } ?: return
        // One update on the main looper; it replaces the known fix when it comes.
        if (step.fresh || target.value == null) manager.requestSingleUpdate(provider, { target.value = it }, Looper.getMainLooper())
    }
}
