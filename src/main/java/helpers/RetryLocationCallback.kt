package helpers

import core.RequestCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** The last retry once maxRetries is used up: a fresh fix, then the capture once more. */
class RetryLocationCallback(activity: SkipNfcLiveNessActivity) : RequestCallback.Step(activity, fresh = true) {
    override fun done() = activity.viewModel.retryIfRequested()
}
