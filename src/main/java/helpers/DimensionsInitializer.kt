package helpers

import app.passport.DimensionConverter
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** Lazy initializer of the liveness screen's DimensionConverter. */
class DimensionsInitializer(private val activity: SkipNfcLiveNessActivity) : () -> DimensionConverter {
    override fun invoke(): DimensionConverter = DimensionConverter(activity)
}
