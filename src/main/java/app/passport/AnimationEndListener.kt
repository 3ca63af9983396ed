package app.passport

/** When the capture fragment's completion animation ends, the flow moves on. */
class AnimationEndListener(host: PassportCaptureFragment) :
    helpers.AnimationEndListener(host.binding.animationView, { host.finishScan() })
