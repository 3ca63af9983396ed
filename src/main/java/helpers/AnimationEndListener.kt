package helpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.airbnb.lottie.LottieAnimationView

/** Runs [onComplete] once, when [animationView]'s animation ends, and then detaches itself. */
open class AnimationEndListener(
    private val animationView: LottieAnimationView,
    private val onComplete: () -> Unit
) : AnimatorListenerAdapter() {
    private var done = false

    override fun onAnimationEnd(animation: Animator) {
        if (done) return
        done = true
        animationView.removeAnimatorListener(this)
        onComplete()
    }
}
