package app.passport

import android.content.Context

/** The names ScanScreenLayout calls, on the one scaling rule of [DimensionConverter]. */
class TextSizeConverter(context: Context) : DimensionConverter(context) {
    fun getTextSize(n: Int): Float = textSize(n)
    fun getWidth(n: Int): Int = width(n)
    fun getHeight(n: Int): Int = height(n)
    fun getPadding(n: Int): Int = dp(n)
    fun getRadius(n: Int): Float = radius(n)
}
