/*
 * Scales and themes the views of the document-scan screen held in a ScanLayoutBinding. applyLayout
 * walks the binding from header to footer and takes every text size, width, height, padding,
 * margin and radius from a design value passed through textSizeConverter. Text sizes are applied
 * in pixels, so the converter's result is used as it stands. Tint and background colors come from
 * SdkConfig.sdkAppTheme. The views must already be inflated with layout params, several of which
 * are cast to their parent's LinearLayout or RelativeLayout type, and the last step hands this
 * instance to a PreDrawMarginListener on mainLayout.
 */
package app.passport

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R
import v.ScanLayoutBinding

class ScanScreenLayout(
    val context: CameraXLiveActivity,
    val binding: ScanLayoutBinding,
    val textSizeConverter: TextSizeConverter
) {
    /**
     * Some views get the same property set twice in this method, such as the text sizes of header
     * and instructions; the later call is the one that stays in effect.
     */
    fun applyLayout() {
        with(binding) {

            // Header view //
            headerLayout.icon.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(18))
            subInstructions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))

            instructions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))

            // Width and height come from separate converter calls, so a square 24-unit icon stays
            // square only if getWidth and getHeight scale alike.
            val headerIconParams = headerLayout.icon.layoutParams
            headerIconParams.width = textSizeConverter.getWidth(24)
            headerIconParams.height = textSizeConverter.getHeight(24)
            headerLayout.icon.layoutParams = headerIconParams

            // Assigning the edited params back makes the view request a new layout; this same
            // object is cast further down to get a top margin.
            val stepsContainerParams = progressLayout.stepsContainer.layoutParams
            stepsContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            stepsContainerParams.height = textSizeConverter.getHeight(26)
            progressLayout.stepsContainer.layoutParams = stepsContainerParams

            headerLayout.header.text = context.getString(R.string.header_doc_scan)
            headerLayout.header.setTextColor(Color.WHITE)
            headerLayout.header.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(17))
            progressStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))
            // One scaled 16-unit inset is used on all four sides of the content area.
            val contentPadding = textSizeConverter.getPadding(16)
            contentLayout.setPadding(
                contentPadding,
                contentPadding,
                contentPadding,
                contentPadding
            )
            val statusPadding = textSizeConverter.getPadding(4)
            progressStatus.setPadding(
                statusPadding,
                statusPadding,
                statusPadding,
                statusPadding
            )

            // A fresh params object replaces the body's existing one, so any weight, gravity or
            // margin it had from XML is dropped and only the 4-unit top margin remains.
            var bodyParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            bodyParams.setMargins(0, textSizeConverter.getPadding(4), 0, 0)
            headerLayout.body.layoutParams = bodyParams

            // Header section start//
            var headerParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // With a 40-unit scaled margin on each side, the
                // section stays centred but narrower than its parent.
                addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                val distance = textSizeConverter.getPadding(40)
                setMargins(distance, 0, distance, 0)
            }

            // The centre rule and side margins only take effect when headerSection's parent is a
            // RelativeLayout.
            headerSection.layoutParams = headerParams

            // This is the same object whose width and height were set above, so those values
            // survive; the cast throws ClassCastException unless the parent is a LinearLayout.
            var stepsContainerMargins = progressLayout.stepsContainer.layoutParams as LinearLayout.LayoutParams
            stepsContainerMargins.setMargins(0, textSizeConverter.getPadding(24), 0, 0)
            progressLayout.stepsContainer.layoutParams = stepsContainerMargins

            // Step indicator //
            var iconParams = progressLayout.firstStepIcon.layoutParams
            // All three step icons get the same 23-unit square size, but only the first one is
            // tinted below.
            iconParams.width = textSizeConverter.getWidth(23)
            iconParams.height = textSizeConverter.getHeight(23)
            progressLayout.firstStepIcon.layoutParams = iconParams

            iconParams = progressLayout.secondStepIcon.layoutParams
            iconParams.width = textSizeConverter.getWidth(23)
            iconParams.height = textSizeConverter.getHeight(23)
            progressLayout.secondStepIcon.layoutParams = iconParams

            iconParams = progressLayout.thirdStepIcon.layoutParams
            iconParams.width = textSizeConverter.getWidth(23)
            iconParams.height = textSizeConverter.getHeight(23)
            progressLayout.thirdStepIcon.layoutParams = iconParams

            // Replaces the 18-unit size given to header at the top, so 16 is the size that shows.
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))
            progressLayout.firstStepIcon.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)
            // With both connector lines gone, the step row shows its icons only.
            progressLayout.firstStepLine.visibility = View.GONE
            progressLayout.secondStepLine.visibility = View.GONE

            // The cast requires header's parent to be a LinearLayout.
            var headerTextParams = header.layoutParams as LinearLayout.LayoutParams
            headerTextParams.setMargins(0, textSizeConverter.getPadding(24), 0, 0)
            header.layoutParams = headerTextParams


            //footer layout
            var footerParams = footerLayout.layoutParams as RelativeLayout.LayoutParams
            // Gives the footer a 26-unit bottom margin; the cast requires a RelativeLayout parent.
            footerParams.setMargins(0, 0, 0, textSizeConverter.getPadding(26))
            footerLayout.layoutParams = footerParams

            var footerIconParams = footerIcon.layoutParams
            footerIconParams.width = textSizeConverter.getWidth(16)
            footerIconParams.height = textSizeConverter.getHeight(16)
            footerIcon.layoutParams = footerIconParams
            footerIcon.setImageResource(R.drawable.scan_bottom)
            footerIcon.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)
            // Overrides the 16-unit size set earlier for instructions, so 14 is what takes effect.
            instructions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(14))

            //imgAnimation //
            imgAnimation.layoutParams.width = textSizeConverter.getWidth(56)
            // The 56-unit size matches the progress indicator below, so both take up the same
            // area.
            imgAnimation.layoutParams.height = textSizeConverter.getHeight(56)
            imgAnimation.invalidate()
            // Loads the raw animation resource into the view that was just resized.
            imgAnimation.setAnimation(R.raw.scan_completed)

            //progress
            with(progressSection) {
                // This and the blocks that follow share one pattern: cast the current params, set
                // margins on them in place, then assign them back so the change is laid out.
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, textSizeConverter.getPadding(24), 0, 0)
                    }
            }
            val progressParams = progress.layoutParams
            progressParams.width = textSizeConverter.getWidth(56)
            progressParams.height = textSizeConverter.getHeight(56)
            progress.layoutParams = progressParams

            //registrationComplete
            with(registrationComplete) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))
            }
            //registrationContainer
            with(registrationContainer) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, textSizeConverter.getPadding(24), 0, 0)
                    }
            }

            //cardView
            with(cardView) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(
                            textSizeConverter.getPadding(16),
                            0,
                            textSizeConverter.getPadding(16),
                            textSizeConverter.getPadding(44)
                        )
                    }
            }

            cardView.setCardBackgroundColor(SdkConfig.sdkAppTheme.backgroundColorInt)

            // The same 12-unit value pads btnSubmit and registrationComplete at top and bottom.
            val btnPadding = textSizeConverter.getPadding(12)
            with(btnSubmit) {
                setTextColor(SdkConfig.sdkAppTheme.primaryColorInt)
                setPadding(
                    0,
                    btnPadding,
                    0,
                    btnPadding
                )
            }
            // Unlike the button, which has no horizontal padding, registrationComplete also gets a
            // 16-unit inset on each side.
            with(registrationComplete) {
                setPadding(
                    textSizeConverter.getPadding(16),
                    btnPadding,
                    textSizeConverter.getPadding(16),
                    btnPadding
                )
            }

            btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))
            // The inner card's corners are half as round as the outer card's: 4 design units
            // against 8.
            cardView.radius = textSizeConverter.getRadius(8)
            innerCardView.radius = textSizeConverter.getRadius(4)

            // iconParams is reused for the three status icons, and each gets a 14-unit square.
            iconParams = initLayout.layoutParams
            iconParams.width = textSizeConverter.getWidth(14)
            iconParams.height = textSizeConverter.getHeight(14)
            initLayout.layoutParams = iconParams

            iconParams = frontLayout.layoutParams
            iconParams.width = textSizeConverter.getWidth(14)
            iconParams.height = textSizeConverter.getHeight(14)
            frontLayout.layoutParams = iconParams

            iconParams = backLayout.layoutParams
            iconParams.width = textSizeConverter.getWidth(14)
            iconParams.height = textSizeConverter.getHeight(14)
            backLayout.layoutParams = iconParams

            // Recasting the same params objects keeps the 14-unit sizes just set while zeroing any
            // margins from XML; each cast needs a LinearLayout parent.
            with(initLayout) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, 0, 0, 0)
                    }
            }

            with(frontLayout) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, 0, 0, 0)
                    }
            }

            with(backLayout) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, 0, 0, 0)
                    }
            }

            with(layoutContainer) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, textSizeConverter.getPadding(12), 0, 0)
                    }
            }

            initLayout.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)
            frontLayout.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)
            backLayout.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)

            // The front row gets 4-unit margins above and below, and the back row only a 12-unit
            // bottom margin.
            with(frontContainer) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, textSizeConverter.getPadding(4), 0, textSizeConverter.getPadding(4))
                    }
            }

            with(backContainer) {
                layoutParams =
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, 0, 0, textSizeConverter.getPadding(12))
                    }
            }

            frontLayoutDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))
            backLayoutDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))
            initLayoutDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(16))

            // Clearing the padding on all three descriptions removes any padding they had from XML
            // or a style.
            with(frontLayoutDescription) {
                setPadding(
                    0,
                    0,
                    0,
                    0
                )
            }

            with(backLayoutDescription) {
                setPadding(
                    0,
                    0,
                    0,
                    0
                )
            }

            with(initLayoutDescription) {
                setPadding(
                    0,
                    0,
                    0,
                    0
                )
            }

            // The three status icons and the footer icon share the scan_bottom drawable, each
            // tinted with the primary color.
            initLayout.setImageResource(R.drawable.scan_bottom)
            frontLayout.setImageResource(R.drawable.scan_bottom)
            backLayout.setImageResource(R.drawable.scan_bottom)

            // At 20 units this is the largest text size set on the screen.
            registrationCompleteDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeConverter.getTextSize(20))
            with(registrationCompleteInstructions) {
                // The cast requires a RelativeLayout parent; the margins offset the instructions
                // 18 units from the left and 32 units from the top.
                layoutParams =
                    (layoutParams as RelativeLayout.LayoutParams).apply {
                        setMargins(
                            textSizeConverter.getPadding(18),
                            textSizeConverter.getPadding(32),
                            0,
                            0
                        )
                    }
            }

            // Each call to applyLayout adds one more listener, since none is removed here; the
            // listener receives this instance and the converter.
            mainLayout.viewTreeObserver.addOnPreDrawListener(
                PreDrawMarginListener(this@ScanScreenLayout, textSizeConverter)
            )
        }
    }
}
