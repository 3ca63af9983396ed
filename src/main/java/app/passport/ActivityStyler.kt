package app.passport

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object ActivityStyler {
    /** Colours the status bar; its icons turn dark on a light colour. */
    @Suppress("DEPRECATION")
    fun applyStatusBarColor(activity: Activity, color: Int) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(color) > 0.5
    }

    /** Pads [view] by the system bars' insets, on top of its own padding. */
    fun applyInsets(view: View) {
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            insets
        }
    }

    /** Same as [applyStatusBarColor], under the name SkipNfcLiveNessActivity calls. */
    fun setStatusBarColor(activity: Activity, color: Int) = applyStatusBarColor(activity, color)

    /** Same as [applyInsets], under the name SkipNfcLiveNessActivity calls. */
    fun applyWindowInsets(view: View) = applyInsets(view)
}
