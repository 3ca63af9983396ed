package support

import android.content.Context
import app.passport.DimensionConverter

/** The scaler LivenessInstructionActivity creates: the one scaling rule of [DimensionConverter]. */
class ScalerFactory(context: Context) : DimensionConverter(context)
