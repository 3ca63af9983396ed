/*
 * Draws a scanning frame onto a SurfaceView overlay and sizes the layout's frame and logo views to
 * match. drawFrame tints the whole surface with the theme background colour at about half alpha.
 * It then draws four rounded corner brackets just outside the frame, punches a transparent rounded
 * rectangle for the frame and strokes its outline. Finally it posts the canvas and applies the
 * computed size to the topFrame, leftFrame, rightFrame and logo views. The frame fields keep the
 * last computed geometry, and canvas is valid for drawing only while drawFrame holds it locked.
 */
package app.passport

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.graphics.ColorUtils
import v.ScanLayoutBinding
import rentabex.verify.sdk.utils.SdkConfig

/**
 * The frame's vertical centre sits at container height divided by scale, so 2.0 centres it and
 * larger values move it up.
 */
class FrameOverlayDrawer(
    context: Context,
    val holder: SurfaceHolder,
    val binding: ScanLayoutBinding,
    val scale:Double
) {
    /**
     * Set by lockCanvas in drawFrame. drawCorners draws through it, so it is only usable between
     * that lock and unlockCanvasAndPost.
     */
    lateinit var canvas: Canvas
    /**
     * Frame geometry in surface pixels, recomputed on each drawFrame call.
     */
    var frameLeft = 0
    var frameTop  = 0
    var frameRight = 0
    var frameBottom = 0
    var frameWidth = 0
    var frameHeight = 0
    var frameSize = 0

    fun drawFrame() {
        try {
            var containerHeight: Int = binding.container.height
            var containerWidth: Int = binding.container.width
            // The frame side starts from the smaller container dimension, less 6%. Example: a
            // 1000x1600 container gives 1000 - 60 = 940.
            frameSize = containerWidth
            if(containerHeight < containerWidth) frameSize = containerHeight
            frameSize = frameSize - (frameSize * 0.06).toInt()
            canvas = holder.lockCanvas()
            val backgroundColor = SdkConfig.sdkAppTheme.backgroundColorInt
            val semiTransparentColor = ColorUtils.setAlphaComponent(backgroundColor, 127) // ~50% opacity
            // ADD mode sums the tint onto what the surface already holds instead of replacing it.
            canvas.drawColor(semiTransparentColor, PorterDuff.Mode.ADD)

            val paint = Paint().apply {
                style = Paint.Style.STROKE
                color = backgroundColor
                strokeWidth = 3f
            }

            // Example continued with scale 2.0: left 60, right 940, top 800 - 313 = 487 and bottom
            // 1113. The frame is therefore 880 wide and 626 tall, inset 60 px on each side.
            frameLeft = (containerWidth - frameSize)
            frameTop = ((containerHeight/scale)-(frameSize/3)).toInt()
            frameRight = frameSize
            frameBottom = (((containerHeight/scale)+(frameSize/3))).toInt()
            frameHeight = frameBottom-frameTop
            frameWidth = frameSize-frameLeft

            val clearPaint = Paint(Paint.DITHER_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.WHITE
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }

             val cornerPaint = Paint().apply {
                style = Paint.Style.STROKE
                color = Color.WHITE
                strokeWidth = 4f
            }
            val cornerRadius = 26f
            val cornerExtraOffset = 18
            paint.strokeJoin = Paint.Join.ROUND
            // Corners sit 18 px outside the frame. The CLEAR fill drawn next covers only the frame
            // rectangle, so it leaves them intact.
            drawCorners(frameLeft - cornerExtraOffset, frameTop - cornerExtraOffset, frameRight + cornerExtraOffset, frameBottom + cornerExtraOffset, cornerPaint)

            val clearRect = RectF(
                frameLeft.toFloat(),
                frameTop.toFloat(),
                frameRight.toFloat(),
                frameBottom.toFloat()
            )
            // CLEAR makes the pixels inside the rounded frame fully transparent, removing the tint
            // so the content below shows through.
            canvas.drawRoundRect(clearRect, cornerRadius, cornerRadius, clearPaint)


            canvas.drawRoundRect(
                RectF(frameLeft.toFloat(), frameTop.toFloat(), frameRight.toFloat(), frameBottom.toFloat()),
                cornerRadius, cornerRadius, paint
            )


            // The canvas is posted before the views are updated; once posted, it must not be drawn
            // to again.
            holder.unlockCanvasAndPost(canvas)
            var params  = RelativeLayout.LayoutParams(frameWidth, frameHeight)
            params.topMargin = frameTop
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            binding.topFrame.layoutParams = params
            binding.topFrame.invalidate()

            // leftFrame and rightFrame receive the same LayoutParams instance, so a later change
            // to one's params also applies to the other.
            params  = RelativeLayout.LayoutParams(frameWidth, frameHeight)
            params.topMargin = frameTop
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            binding.leftFrame.layoutParams = params
            binding.leftFrame.invalidate()
            binding.rightFrame.layoutParams = params
            binding.rightFrame.invalidate()


            var logoParams: ViewGroup.LayoutParams = binding.logo.layoutParams
            // Example: an 880x626 frame gives a 251x272 logo.
            logoParams.width = (frameWidth / 3.5).toInt()
            logoParams.height = (frameHeight / 2.3).toInt()
            binding.logo.layoutParams = logoParams
        } catch (e: Exception) {
            // Any failure only prints a stack trace and skips every remaining step.
            e.printStackTrace()
        }
    }

    /**
     * Draws each corner as a quarter arc of radius 40 joined to two straight strokes. The strokes
     * run from 40 to 80 pixels along the adjoining edges. Arcs start at 180 degrees for top-left,
     * 270 for top-right, 90 for bottom-left and 0 for bottom-right, each sweeping 90 degrees.
     */
    fun drawCorners(left: Int, top: Int, right: Int, bottom: Int, paint: Paint) {
        val cornerSize = 40f
        val cornerLength = 80f

        val l = left.toFloat()
        val t = top.toFloat()
        val r = right.toFloat()
        val b = bottom.toFloat()

        // Top-left corner
        canvas.drawLine(l + cornerSize, t, l + cornerLength, t, paint) // horizontal
        canvas.drawLine(l, t + cornerSize, l, t + cornerLength, paint) // vertical

         canvas.drawArc(
            RectF(l, t, l + cornerSize * 2, t + cornerSize * 2),
            180f, 90f, false, paint
        )

        // Top-right corner
        canvas.drawLine(r - cornerSize, t, r - cornerLength, t, paint)
        canvas.drawLine(r, t + cornerSize, r, t + cornerLength, paint)
        canvas.drawArc(
            RectF(r - cornerSize * 2, t, r, t + cornerSize * 2),
            270f, 90f, false, paint
        )

        // Bottom-left corner
        canvas.drawLine(l + cornerSize, b, l + cornerLength, b, paint)
        canvas.drawLine(l, b - cornerSize, l, b - cornerLength, paint)
        canvas.drawArc(
            RectF(l, b - cornerSize * 2, l + cornerSize * 2, b),
            90f, 90f, false, paint
        )

        // Bottom-right corner
        canvas.drawLine(r - cornerSize, b, r - cornerLength, b, paint)
        canvas.drawLine(r, b - cornerSize, r, b - cornerLength, paint)
        canvas.drawArc(
            RectF(r - cornerSize * 2, b - cornerSize * 2, r, b),
            0f, 90f, false, paint
        )
    }
}
