/*
 * Shows the instruction screen that comes before liveness detection. It styles its views from
 * SdkConfig.sdkAppTheme and builds a step indicator of up to three positions from the enabled SDK
 * features. It also plays a face-scan Lottie animation and, on Next, starts
 * SkipNfcLiveNessActivity and finishes itself. onCreate inflates the binding first, because
 * applyTheme and the click handlers use it. Unlike BaseActivity subclasses, this class extends
 * AppCompatActivity directly, so that class's locale override, theme application and VPN
 * monitoring do not run here.
 */
package rentabex.verify.sdk.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.passport.ActivityStyler
import app.passport.DimensionConverter
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R
import databinding.LivenessInstructionBinding

/**
 * Instruction screen before starting liveness detection.
 *
 * This screen:
 * - Shows instructions for liveness detection
 * - Uses SDK theme colors and styling
 * - Opens the next liveness screen when user is ready
 */
class LivenessInstructionActivity : AppCompatActivity() {

    /**
     * Set in onCreate before applyTheme runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: LivenessInstructionBinding
    /**
     * Lazy, so the converter is built on first use in onCreate and not while the activity is being
     * constructed.
     */
    private val dimensions by lazy { DimensionConverter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LivenessInstructionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Apply status bar color from SDK theme
        ActivityStyler.applyStatusBarColor(this, SdkConfig.sdkAppTheme.backgroundColorInt)
        ActivityStyler.applyInsets(binding.root)

        // Runs after setContentView, so every binding view it styles is already attached.
        applyTheme()

        // The indicator is an included layout, so its child views are looked up by id on its root
        // instead of through the binding.
        val stepIndicatorView = binding.stepIndicator.root
        val stepIndicator1 = stepIndicatorView.findViewById<ImageView>(R.id.imgBack1)
        val stepIndicator2 = stepIndicatorView.findViewById<ImageView>(R.id.imgBack2)
        val stepIndicator3 = stepIndicatorView.findViewById<ImageView>(R.id.imgBack3)


        val stepIndicatorForeground1 = stepIndicatorView.findViewById<ImageView>(R.id.imgForeground1)
        val stepIndicatorForeground2 = stepIndicatorView.findViewById<ImageView>(R.id.imgForeground2)
        val stepIndicatorForeground3 = stepIndicatorView.findViewById<ImageView>(R.id.imgForeground3)

        val stepDivider1 = stepIndicatorView.findViewById<View>(R.id.view_step1_divider)
        val stepDivider2 = stepIndicatorView.findViewById<View>(R.id.view_step2_divider)

        // Each background circle gets 23 units, converted through widthPx for width and heightPx
        // for height; the three blocks are identical and should change together.
        stepIndicator1.layoutParams = stepIndicator1.layoutParams.apply {
            width = dimensions.widthPx(23)
            height = dimensions.heightPx(23)
        }

        stepIndicator2.layoutParams = stepIndicator2.layoutParams.apply {
            width = dimensions.widthPx(23)
            height = dimensions.heightPx(23)
        }

        stepIndicator3.layoutParams = stepIndicator3.layoutParams.apply {
            width = dimensions.widthPx(23)
            height = dimensions.heightPx(23)
        }




        // Example: NFC on and only passive liveness on gives 1 + 1 + 1 = 3; with neither enabled
        // the total is 1. The value is always between 1 and 3, so the when below covers every
        // case.
        val totalSteps = 1 +
                (if (SdkConfig.isNfcScanningEnabled) 1 else 0) +
                (if (SdkConfig.isActiveLiveNessEnabled || SdkConfig.isPassiveLiveNessEnabled) 1 else 0)

        // === First Step always completed ===
        stepIndicator1.setImageResource(R.drawable.ic_circle)
        // Step one is drawn as completed in the secondary color, whatever totalSteps is.
        stepIndicatorForeground1.setImageResource(R.drawable.complete_step1)
        stepIndicator1.setColorFilter(SdkConfig.sdkAppTheme.secondaryColorInt)
        stepIndicatorForeground1.visibility = View.VISIBLE

        // === Branch based on total steps ===
        when (totalSteps) {
            // Two steps: step two is the current one, in the primary color with the path3
            // foreground, while step three and the second divider are hidden.
            2 -> {
                stepIndicator2.visibility = View.VISIBLE
                stepIndicator2.setImageResource(R.drawable.ic_circle)
                stepIndicatorForeground2.setImageResource(R.drawable.ic_foreground_path3)
                stepIndicator2.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)
                stepIndicatorForeground2.visibility = View.VISIBLE


                stepIndicator3.visibility = View.GONE
                stepIndicatorForeground3.visibility = View.GONE

                stepDivider1.visibility = View.VISIBLE
                stepDivider1.background =
                    ContextCompat.getDrawable(this, R.drawable.complete_straight_line)

                stepDivider2.visibility = View.GONE
            }

            // Three steps: step two looks completed like step one, and step three is the current
            // step in the primary color; both dividers use the completed line drawable.
            3 -> {
                stepIndicator2.visibility = View.VISIBLE
                stepIndicator2.setImageResource(R.drawable.ic_circle)
                stepIndicatorForeground2.setImageResource(R.drawable.complete_step1)
                stepIndicator2.setColorFilter(SdkConfig.sdkAppTheme.secondaryColorInt)
                stepIndicatorForeground2.visibility = View.VISIBLE

                stepIndicator3.visibility = View.VISIBLE
                stepIndicator3.setImageResource(R.drawable.ic_circle)
                stepIndicatorForeground3.setImageResource(R.drawable.ic_foreground_path3)
                stepIndicator3.setColorFilter(SdkConfig.sdkAppTheme.primaryColorInt)
                stepIndicatorForeground3.visibility = View.VISIBLE

                // Dividers between 1→2 and 2→3
                stepDivider1.visibility = View.VISIBLE
                stepDivider1.background =
                    ContextCompat.getDrawable(this, R.drawable.complete_straight_line)

                stepDivider2.visibility = View.VISIBLE
                stepDivider2.background =
                    ContextCompat.getDrawable(this, R.drawable.complete_straight_line)
            }


            else -> {
                // Only first step exists → hide everything else
                stepIndicator2.visibility = View.GONE
                stepIndicatorForeground2.visibility = View.GONE

                stepIndicator3.visibility = View.GONE
                stepIndicatorForeground3.visibility = View.GONE

                // With only one step, both dividers are hidden so that no line trails the single
                // circle.
                stepDivider1.visibility = View.GONE
                stepDivider2.visibility = View.GONE
            }
        }
        // Load Lottie animation
        val livenessAnimation = findViewById<LottieAnimationView>(R.id.livenessAnimation)
        // Playback starts here; whether it repeats is left to the view's own settings.
        livenessAnimation.setAnimation(R.raw.face_scan) // file inside res/raw/
        livenessAnimation.playAnimation()




        binding.btnNext.setOnClickListener {
            openSkipNfcScreen(it)
        }
    }

    /**
     * The theme is read once. Primary fills the button and colors the current-step text and back
     * icon, background colors the container and button text, and header colors the title and
     * description.
     */
    private fun applyTheme() {
        val theme = SdkConfig.sdkAppTheme

        // Container background
        binding.container.setBackgroundColor(theme.backgroundColorInt)


        // Button styling (primary button with SDK primary color)
        val buttonDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(theme.primaryColorInt)
            cornerRadius = dimensions.cornerRadiusPx(12)
        }
        binding.btnNext.background = buttonDrawable
        binding.btnNext.setTextColor(theme.backgroundColorInt)
        // Sizes are passed as raw pixels because textSizePx has already converted them; any other
        // unit would scale them a second time.
        binding.btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensions.textSizePx(16))

        // Header text with header text color
        binding.tvTitle.setTextColor(theme.headerColorInt)
        binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensions.textSizePx(18))

        binding.tvCurrentStep.setTextColor(theme.primaryColorInt)
        binding.tvCurrentStep.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensions.textSizePx(18))

        binding.tvButtonDescription.setTextColor(theme.headerColorInt)
        binding.tvButtonDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensions.textSizePx(16))

        // btnBack with primary color
        binding.btnBack.setColorFilter(theme.primaryColorInt)
        binding.btnBack.setOnClickListener {
            // Going through onBackPressedDispatcher lets any registered callbacks handle Back
            // before the default finish.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun openSkipNfcScreen(it: View) {
        // This local intent shadows Activity.intent, so the incoming extras are read below through
        // this.intent.
        val intent = android.content.Intent(this, SkipNfcLiveNessActivity::class.java)
        // The extra's name is a string resource, so both activities must read the same resource
        // for the key to match.
        val docKey = getString(R.string.doc_key)

        // Forward the document key if it was passed into this activity
        this.intent.getStringExtra(docKey)?.let { key ->
            intent.putExtra(docKey, key)
        }

        startActivity(intent)
        // Finishing after startActivity removes this screen from the back stack, so Back on the
        // next screen does not return here.
        finish()
    }
}
