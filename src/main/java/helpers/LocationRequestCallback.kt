package helpers

import core.RequestCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** The early location request: once answered, the view model may open the capture. */
class LocationRequestCallback(activity: SkipNfcLiveNessActivity) : RequestCallback.Step(activity, fresh = false) {
    override fun done() {
        activity.earlyRequestInProgress = false
        activity.viewModel.onLocationRequested()
    }
}
