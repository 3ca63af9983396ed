/*
 * Gives typed access to the nine views of the liveness layout. inflate builds the view tree
 * without a parent, and bind then looks each view up by id, once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdkNew.R

/** Binding of res/layout/activity.xml (the liveness screen, SkipNfcLiveNessActivity). */
class ActivityBinding private constructor(
    val root: FrameLayout,
    val mainLayout: LinearLayout,
    val loader: ImageView,
    val validatingText: TextView,
    val scanImage: ImageView,
    val previewImage: ImageView,
    val completeLayout: LinearLayout,
    val scanCompleteAnimation: LottieAnimationView,
    val scanCompletedText: TextView
) {
    companion object {
        /**
         * Inflates with a null parent and attachToRoot false, so the root gets no layout params
         * from a container and is not attached; the caller places it.
         */
        fun inflate(inflater: LayoutInflater): ActivityBinding = bind(inflater.inflate(R.layout.activity, null, false))

        /**
         * requireViewById throws IllegalArgumentException when an id is missing, so a layout
         * lacking any of these views fails here rather than on first use. The cast fails unless
         * the root is a FrameLayout.
         */
        fun bind(root: View): ActivityBinding = ActivityBinding(
            root as FrameLayout,
            ViewCompat.requireViewById(root, R.id.mainLayout),
            ViewCompat.requireViewById(root, R.id.loader),
            ViewCompat.requireViewById(root, R.id.validatingText),
            ViewCompat.requireViewById(root, R.id.scanImage),
            ViewCompat.requireViewById(root, R.id.previewImage),
            ViewCompat.requireViewById(root, R.id.completeLayout),
            ViewCompat.requireViewById(root, R.id.scanCompleteAnimation),
            ViewCompat.requireViewById(root, R.id.scanCompletedText)
        )
    }
}
