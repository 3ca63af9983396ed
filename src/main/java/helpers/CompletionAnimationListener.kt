package helpers

import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** Finishes the liveness screen when its completion animation ends (the verified path). */
class CompletionAnimationListener(activity: SkipNfcLiveNessActivity) :
    AnimationEndListener(activity.binding.scanCompleteAnimation, { activity.finish() })
