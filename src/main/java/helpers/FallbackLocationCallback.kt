package helpers

import core.RequestCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/**
 * The fallback request after a missing, cancelled or refused capture; [reason] (a session fallback
 * flag is set) asks for a fresh fix. A refused verification (retryRequested) is captured again.
 */
class FallbackLocationCallback(activity: SkipNfcLiveNessActivity, reason: Boolean) :
    RequestCallback.Step(activity, fresh = reason) {
    override fun done() = activity.viewModel.retryIfRequested()
}
