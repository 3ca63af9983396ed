/*
 * Holds typed references to the instruction screen's views. They are built once in bind from a
 * root inflated without a parent. The included step indicator is wrapped in its own nested
 * binding.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import rentabex.verify.sdkNew.R

/** Binding of res/layout/liveness_instruction.xml; the step indicator is the included liveness_step_indicator.xml. */
class LivenessInstructionBinding private constructor(
    val root: LinearLayout,
    val container: LinearLayout,
    val btnBack: ImageView,
    val stepIndicator: StepIndicator,
    val tvCurrentStep: TextView,
    val tvTitle: TextView,
    val tvButtonDescription: TextView,
    val btnNext: Button
) {
    /** The included step indicator; its circles and dividers are looked up by id on [root]. */
    class StepIndicator private constructor(val root: LinearLayout) {
        companion object {
            /**
             * Only casts the included layout's root, which must be a LinearLayout. It holds no
             * child views itself, so callers search that root by id for them.
             */
            fun bind(root: View): StepIndicator = StepIndicator(root as LinearLayout)
        }
    }

    companion object {
        /**
         * Inflated with no parent and not attached, so the root takes no layout params from a
         * container until the caller adds it.
         */
        fun inflate(inflater: LayoutInflater): LivenessInstructionBinding =
            bind(inflater.inflate(R.layout.liveness_instruction, null, false))

        /**
         * Each view is found once by id on the inflated root, with plain findViewById rather than
         * requireViewById. The stepIndicator view goes through StepIndicator.bind, so its root
         * type is checked by that cast.
         */
        fun bind(root: View): LivenessInstructionBinding = LivenessInstructionBinding(
            root as LinearLayout,
            root.findViewById(R.id.container),
            root.findViewById(R.id.btnBack),
            StepIndicator.bind(root.findViewById(R.id.stepIndicator)),
            root.findViewById(R.id.tvCurrentStep),
            root.findViewById(R.id.tvTitle),
            root.findViewById(R.id.tvButtonDescription),
            root.findViewById(R.id.btnNext)
        )
    }
}
