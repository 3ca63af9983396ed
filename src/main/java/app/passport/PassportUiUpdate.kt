/*
 * Applies the finished-scan state by storing the given bitmap on the host and clearing the status
 * texts. It switches loading, ready and progress off while showing the overlay and hint. It then
 * sets a styled title from scan_completed_passport at 20 and 17 sp and plays the animation. An
 * AnimationEndListener is attached to that animation.
 */
package app.passport

import android.graphics.Bitmap
import android.util.Log
import rentabex.verify.sdkNew.R

class PassportUiUpdate(
    private val host: PassportCaptureFragment,
    private val bitmap: Bitmap
) {

    fun updateUi() {
        host.capturedBitmap = bitmap
        Log.d("TAG", "updatePassportUI: ")
        host.state.value.liveData.statusText.value = ""
        host.state.value.liveData.statusDetail.value = ""
        host.state.value.liveData.isLoading.value = (false)
        host.state.value.liveData.isReady.value = (false)
        host.state.value.liveData.showOverlay.value = (true)
        host.state.value.liveData.showHint.value = (true)
        host.state.value.liveData.showProgress.value = (false)

        val passport = host.context.getString(R.string.scan_completed_passport)
        val passportSp = host.dimensionConverter.toSp(20)
        val passportSubSp = host.dimensionConverter.toSp(17)
        host.binding.titleView.text = PassportCaptureFragment.styleTitle(
            passport, passportSp,
            passportSubSp
        )
        host.binding.animationView.playAnimation()
        host.binding.animationView.addAnimatorListener(AnimationEndListener(host))

    }


}
