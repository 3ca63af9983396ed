package k

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import rentabex.verify.sdk.utils.SdkConfig

object FontLoader {
    /**
     * The SDK font family (SdkConfig.sdkAppFontFamily) at [weight], from res/font as
     * "<family>_<weight>" (family lowercased, other characters as "_"); the system font of that weight when absent.
     */
    fun load(context: Context, weight: FontWeight): Typeface? {
        val family = SdkConfig.sdkAppFontFamily.lowercase().replace(Regex("[^a-z0-9]+"), "_")
        val id = context.resources.getIdentifier("${family}_${weight.name.lowercase()}", "font", context.packageName)
        val font = if (id != 0) runCatching { ResourcesCompat.getFont(context, id) }.getOrNull() else null
        return font ?: Typeface.create(weight.systemFamily, weight.style)
    }
}
