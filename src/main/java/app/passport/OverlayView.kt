/*
 * Draws one bitmap, faded, stretched over the whole view; setting bitmap, also through
 * clearBitmap, asks for a redraw.
 */
package app.passport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/** Shows a bitmap dimmed over the whole view until it is cleared. */
class OverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }
    /**
     * An alpha of 110 out of 255 draws the bitmap at about 43% opacity.
     */
    private val paint = Paint().apply { alpha = 110 }

    fun clearBitmap() {
        bitmap = null
    }

    override fun onDraw(canvas: Canvas) {
        // The target rect is taken from the current size, so the image fills the view without
        // keeping its aspect ratio.
        bitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), paint) }
    }
}
