/*
 * Typed view references for the document scan screen, built from the scan_layout tree in one pass.
 * ScanLayoutBinding.inflate creates the tree with no parent and hands its root to bind. bind casts
 * the root, looks up every child by id, and builds the two nested bindings for the included header
 * and progress layouts from their include roots. ScanHeaderBinding and ScanProgressBinding have
 * only bind, so they can only be made from a view that is already inflated, and the outer binding
 * is what makes them.
 */
package v

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdkNew.R

/** Binding of res/layout/scan_layout.xml, the document scan screen. */
class ScanLayoutBinding private constructor(
    val root: RelativeLayout,
    val mainLayout: RelativeLayout,
    val previewView: PreviewView,
    val overlaySurface: SurfaceView,
    val container: RelativeLayout,
    val topFrame: View,
    val leftFrame: View,
    val rightFrame: View,
    val logo: ImageView,
    val contentLayout: LinearLayout,
    val headerLayout: ScanHeaderBinding,
    val progressLayout: ScanProgressBinding,
    val header: TextView,
    val subInstructions: TextView,
    val progressStatus: TextView,
    val layoutContainer: LinearLayout,
    val initLayout: ImageView,
    val initLayoutDescription: TextView,
    val frontContainer: LinearLayout,
    val frontLayout: ImageView,
    val frontLayoutDescription: TextView,
    val backContainer: LinearLayout,
    val backLayout: ImageView,
    val backLayoutDescription: TextView,
    val progressSection: LinearLayout,
    val progress: ProgressBar,
    val headerSection: RelativeLayout,
    val registrationCompleteInstructions: LinearLayout,
    val imgAnimation: LottieAnimationView,
    val registrationCompleteDescription: TextView,
    val footerLayout: LinearLayout,
    val footerIcon: ImageView,
    val instructions: TextView,
    val registrationContainer: LinearLayout,
    val registrationComplete: TextView,
    val cardView: CardView,
    val innerCardView: CardView,
    val btnSubmit: TextView
) {
    companion object {
        /**
         * With a null parent the inflater has no container to build layout params for, so the
         * root's own layout_ attributes are not applied; whatever later adds root to a parent or
         * window decides its size.
         */
        fun inflate(inflater: LayoutInflater): ScanLayoutBinding =
            bind(inflater.inflate(R.layout.scan_layout, null, false))

        /**
         * Arguments are positional and many neighbours share a type (ImageView, TextView,
         * LinearLayout), so swapping two lines here still compiles and binds the wrong views. Keep
         * this list in the constructor's order. headerLayout and progressLayout are looked up by
         * their include ids and wrapped by the nested bindings rather than stored as plain views.
         */
        fun bind(root: View): ScanLayoutBinding = ScanLayoutBinding(
            root as RelativeLayout,
            root.findViewById(R.id.mainLayout),
            root.findViewById(R.id.previewView),
            root.findViewById(R.id.overlaySurface),
            root.findViewById(R.id.container),
            root.findViewById(R.id.topFrame),
            root.findViewById(R.id.leftFrame),
            root.findViewById(R.id.rightFrame),
            root.findViewById(R.id.logo),
            root.findViewById(R.id.contentLayout),
            ScanHeaderBinding.bind(root.findViewById(R.id.headerLayout)),
            ScanProgressBinding.bind(root.findViewById(R.id.progressLayout)),
            root.findViewById(R.id.header),
            root.findViewById(R.id.subInstructions),
            root.findViewById(R.id.progressStatus),
            root.findViewById(R.id.layoutContainer),
            root.findViewById(R.id.initLayout),
            root.findViewById(R.id.initLayoutDescription),
            root.findViewById(R.id.frontContainer),
            root.findViewById(R.id.frontLayout),
            root.findViewById(R.id.frontLayoutDescription),
            root.findViewById(R.id.backContainer),
            root.findViewById(R.id.backLayout),
            root.findViewById(R.id.backLayoutDescription),
            root.findViewById(R.id.progressSection),
            root.findViewById(R.id.progress),
            root.findViewById(R.id.headerSection),
            root.findViewById(R.id.registrationCompleteInstructions),
            root.findViewById(R.id.imgAnimation),
            root.findViewById(R.id.registrationCompleteDescription),
            root.findViewById(R.id.footerLayout),
            root.findViewById(R.id.footerIcon),
            root.findViewById(R.id.instructions),
            root.findViewById(R.id.registrationContainer),
            root.findViewById(R.id.registrationComplete),
            root.findViewById(R.id.cardView),
            root.findViewById(R.id.innerCardView),
            root.findViewById(R.id.btnSubmit)
        )
    }
}

/** Binding of res/layout/scan_header.xml (included as headerLayout). */
class ScanHeaderBinding private constructor(
    val root: LinearLayout,
    val body: LinearLayout,
    val icon: ImageView,
    val header: TextView
) {
    companion object {
        /**
         * The include's id names this root, so the view passed in is the included LinearLayout.
         * The fields do not share their ids' names: body, icon and header come from headerBody,
         * headerIcon and headerTitle, so header here is a different view from
         * ScanLayoutBinding.header.
         */
        fun bind(root: View): ScanHeaderBinding = ScanHeaderBinding(
            root as LinearLayout,
            root.findViewById(R.id.headerBody),
            root.findViewById(R.id.headerIcon),
            root.findViewById(R.id.headerTitle)
        )
    }
}

/** Binding of res/layout/scan_progress.xml (included as progressLayout). */
class ScanProgressBinding private constructor(
    val root: LinearLayout,
    val stepsContainer: LinearLayout,
    val firstStepIcon: ImageView,
    val firstStepLine: View,
    val secondStepIcon: ImageView,
    val secondStepLine: View,
    val thirdStepIcon: ImageView
) {
    companion object {
        /**
         * Three step icons with a line view between the first and second and between the second
         * and third, in that order in the constructor; the cast needs the included root to be a
         * LinearLayout.
         */
        fun bind(root: View): ScanProgressBinding = ScanProgressBinding(
            root as LinearLayout,
            root.findViewById(R.id.stepsContainer),
            root.findViewById(R.id.firstStepIcon),
            root.findViewById(R.id.firstStepLine),
            root.findViewById(R.id.secondStepIcon),
            root.findViewById(R.id.secondStepLine),
            root.findViewById(R.id.thirdStepIcon)
        )
    }
}
