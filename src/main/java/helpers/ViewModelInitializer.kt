package helpers

import org.koin.core.component.get
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import viewmodel.LivenessViewModel

/** Lazy initializer of the liveness screen's view model: the Koin single. */
class ViewModelInitializer(private val activity: SkipNfcLiveNessActivity) : () -> LivenessViewModel {
    override fun invoke(): LivenessViewModel = activity.get()
}
