package app.passport

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import logging.AvailabilityListener
import rentabex.verify.sdk.utils.SdkConfig

/**
 * Applies the SDK theme (SdkConfig.sdkAppTheme) to a screen's window and keeps the screen on while
 * a capture step is active. One instance, reached as `instance` or `getInstance()`.
 */
class ThemeHelper private constructor() {

    companion object {
        @get:JvmName("instanceRef")
        val instance = ThemeHelper()

        @JvmStatic
        fun getInstance(): ThemeHelper = instance
    }

    /**
     * Colours the status bar and the window background with the theme's background colour.
     * Returns true when applied at once; a finishing screen gets nothing (false).
     */
    fun applyTheme(activity: Activity, listener: AvailabilityListener): Boolean {
        if (activity.isFinishing) return false
        val color = SdkConfig.sdkAppTheme.backgroundColorInt
        ActivityStyler.applyStatusBarColor(activity, color)
        activity.window.setBackgroundDrawable(ColorDrawable(color))
        return true
    }

    /** Keeps the screen on while [active] (a capture step is running). */
    fun setActive(activity: Activity, active: Boolean) {
        if (active) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun release(activity: Activity) = setActive(activity, false)

    fun reset(activity: Activity) = setActive(activity, false)
}
