/*
 * Typed references to the views of the passport capture and passport scan layouts. In each class
 * the companion's inflate builds the layout tree without attaching it and passes its root to bind.
 * bind casts the root to the layout's top view type and finds each child once by id, so callers
 * reach views through fields instead of repeated lookups.
 */
package v

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.passport.OverlayView
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdkNew.R

/** Binding of res/layout/passport_capture.xml (PassportCaptureFragment). */
class PassportCaptureBinding private constructor(
    val root: RelativeLayout,
    val titleView: TextView,
    val animationView: LottieAnimationView,
    val progressCircularLayout: LinearLayout,
    val scanningLayout: LottieAnimationView
) {
    companion object {
        /**
         * The parent only supplies layout params for the root; attachToRoot false leaves adding
         * the view to the caller.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null): PassportCaptureBinding =
            bind(inflater.inflate(R.layout.passport_capture, parent, false))

        /**
         * A root from another layout fails the RelativeLayout cast with ClassCastException.
         */
        fun bind(root: View): PassportCaptureBinding = PassportCaptureBinding(
            root as RelativeLayout,
            root.findViewById(R.id.titleView),
            root.findViewById(R.id.animationView),
            root.findViewById(R.id.progressCircularLayout),
            root.findViewById(R.id.scanningLayout)
        )
    }
}

/** Binding of res/layout/passport_scan.xml (PassportScanFragment). */
class PassportScanBinding private constructor(
    val root: FrameLayout,
    val passportImage: ImageView,
    val overlay: OverlayView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null): PassportScanBinding =
            bind(inflater.inflate(R.layout.passport_scan, parent, false))

        fun bind(root: View): PassportScanBinding = PassportScanBinding(
            root as FrameLayout,
            root.findViewById(R.id.passportImage),
            root.findViewById(R.id.overlay)
        )
    }
}
