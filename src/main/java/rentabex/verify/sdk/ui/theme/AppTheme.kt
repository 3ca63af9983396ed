package rentabex.verify.sdk.ui.theme

import android.graphics.Color

/** The project's colours as hex codes ("#RRGGBB" or "#AARRGGBB") and as colour ints. */
class AppTheme(
    val primaryColorCode: String = "#1A73E8",
    val secondaryColorCode: String = "#5F6368",
    val backgroundColorCode: String = "#FFFFFF",
    val headerColorCode: String = "#000000"
) {
    val primaryColorInt: Int get() = Color.parseColor(primaryColorCode)
    val secondaryColorInt: Int get() = Color.parseColor(secondaryColorCode)
    val backgroundColorInt: Int get() = Color.parseColor(backgroundColorCode)
    val headerColorInt: Int get() = Color.parseColor(headerColorCode)
}
