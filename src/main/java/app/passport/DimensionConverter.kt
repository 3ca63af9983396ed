package app.passport

import android.content.Context
import kotlin.math.roundToInt

/**
 * The one scaling rule: sizes are given in design units on a 360 x 640 baseline and returned in
 * the screen's pixels. Heights scale by the height ratio; everything else (widths, margins,
 * padding, text sizes, radii) by the width ratio. The names are the ones the screens call.
 */
open class DimensionConverter(context: Context) {
    private val widthRatio: Float
    private val heightRatio: Float

    init {
        val metrics = context.resources.displayMetrics
        widthRatio = metrics.widthPixels / BASE_WIDTH
        heightRatio = metrics.heightPixels / BASE_HEIGHT
    }

    fun width(n: Int): Int = (n * widthRatio).roundToInt()
    fun height(n: Int): Int = (n * heightRatio).roundToInt()
    fun margin(n: Int): Int = width(n)
    fun dp(n: Int): Int = width(n)
    fun textSize(n: Int): Float = n * widthRatio
    fun radius(n: Int): Float = n * widthRatio
    fun widthPx(n: Int): Int = width(n)
    fun heightPx(n: Int): Int = height(n)
    fun cornerRadiusPx(n: Int): Float = radius(n)
    fun textSizePx(n: Int): Float = textSize(n)
    fun toPixels(n: Int): Int = width(n)

    /** A text size in pixels (for COMPLEX_UNIT_PX or an AbsoluteSizeSpan in px). */
    fun toSp(n: Int): Float = textSize(n)

    companion object {
        const val BASE_WIDTH = 360f
        const val BASE_HEIGHT = 640f
    }
}
