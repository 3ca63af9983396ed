package app.passport

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/** Crops captured images to the on-screen scan box. */
object ScanBoxCropper {
    /**
     * Crops the bitmap from [source] to the box inset by [inset] (a fraction of each side), shaped
     * like the on-screen box [boxWidth] x [boxHeight] and centred. It is scaled down so its long side
     * is [maxSide] px, but never below [minScale] of its size. The crop is written to [out] as JPEG
     * at [quality] (0 to 1) and returned.
     */
    fun resize(
        out: ByteArrayOutputStream,
        source: () -> Bitmap,
        quality: Float,
        maxSide: Float,
        minScale: Float,
        inset: Float,
        boxWidth: Float,
        boxHeight: Float
    ): Bitmap {
        val bitmap = source()
        val aspect = boxWidth / boxHeight
        val width = min(bitmap.width * (1 - 2 * inset), bitmap.height * (1 - 2 * inset) * aspect)
        val height = width / aspect
        var cropped = Bitmap.createBitmap(
            bitmap,
            ((bitmap.width - width) / 2).toInt(),
            ((bitmap.height - height) / 2).toInt(),
            max(1, width.toInt()),
            max(1, height.toInt())
        )
        val scale = max(minScale, min(1f, maxSide / max(width, height)))
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(
                cropped, max(1, (cropped.width * scale).toInt()), max(1, (cropped.height * scale).toInt()), true
            )
        }
        cropped.compress(Bitmap.CompressFormat.JPEG, (quality * 100).toInt(), out)
        return cropped
    }
}
