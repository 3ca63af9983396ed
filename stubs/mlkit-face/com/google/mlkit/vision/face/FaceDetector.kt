// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served to this build).
// It finds at most one face, computed from the image: the largest compact region that stands out
// from the image's border colour. It is no face model; it serves cards and pages with one photo.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import java.io.Closeable
import kotlin.math.abs

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {

    /** The faces in the upright image (none or one); listeners run as for any Task. */
    fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(find(ImageConvertUtils.getInstance().convertToUpRightBitmap(image)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}

    /**
     * Samples the image on a grid of at most 160 cells a side and marks the cells whose colour is
     * far from the mean border colour. The largest connected marked region is the face when it
     * covers at least 1% of the image, fills at least half its box and is 0.5 to 1.6 times as wide
     * as it is tall. Its contour is its right edge downwards and left edge upwards on up to 18 rows;
     * the eyes are the centres of the cells in its upper band that differ from its mean colour, on
     * each side of its middle.
     */
    private fun find(bitmap: Bitmap): List<Face> {
        val step = maxOf(1, maxOf(bitmap.width, bitmap.height) / 160)
        val gw = bitmap.width / step
        val gh = bitmap.height / step
        if (gw < 8 || gh < 8) return emptyList()
        val px = IntArray(gw * gh) { bitmap.getPixel(it % gw * step, it / gw * step) }
        val background = mean(px.indices.filter { it % gw == 0 || it % gw == gw - 1 || it < gw || it >= px.size - gw }.map { px[it] })
        // -1: background, 0: not yet visited, else the region's id.
        val label = IntArray(px.size) { if (distance(px[it], background) > 90) 0 else -1 }
        var best = 0
        var bestSize = 0
        for (start in px.indices) {
            if (label[start] != 0) continue
            val stack = ArrayDeque(listOf(start))
            label[start] = start + 1
            var size = 0
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                size++
                for (n in intArrayOf(if (i % gw > 0) i - 1 else -1, if (i % gw < gw - 1) i + 1 else -1, i - gw, i + gw)) {
                    if (n in px.indices && label[n] == 0) {
                        label[n] = start + 1
                        stack.add(n)
                    }
                }
            }
            if (size > bestSize) {
                best = start + 1
                bestSize = size
            }
        }
        val cells = px.indices.filter { label[it] == best }
        if (cells.isEmpty()) return emptyList()
        val minX = cells.minOf { it % gw }
        val maxX = cells.maxOf { it % gw }
        val minY = cells.first() / gw
        val maxY = cells.last() / gw
        val w = maxX - minX + 1
        val h = maxY - minY + 1
        if (cells.size * 100 < px.size || cells.size * 2 < w * h || w * 2 < h || w * 10 > h * 16) return emptyList()

        fun point(x: Float, y: Float) = PointF(x * step + step / 2f, y * step + step / 2f)
        val box = Rect(minX * step, minY * step, minOf((maxX + 1) * step, bitmap.width), minOf((maxY + 1) * step, bitmap.height))
        val rows = (minY..maxY step maxOf(1, h / 18)).map { y -> y to cells.filter { it / gw == y } }
        val contour = rows.map { (y, row) -> point((row.last() % gw).toFloat(), y.toFloat()) } +
            rows.reversed().map { (y, row) -> point((row.first() % gw).toFloat(), y.toFloat()) }
        val tone = mean(cells.map { px[it] })
        val middle = (minX + maxX) / 2
        val features = cells.filter { it / gw in minY + h / 5 until minY + h / 2 && distance(px[it], tone) > 90 }
        val eyes = listOf(
            FaceLandmark.LEFT_EYE to features.filter { it % gw <= middle },
            FaceLandmark.RIGHT_EYE to features.filter { it % gw > middle }
        ).filter { it.second.isNotEmpty() }.map { (type, eye) ->
            FaceLandmark(type, point(eye.map { it % gw }.average().toFloat(), eye.map { it / gw }.average().toFloat()))
        }
        return listOf(
            Face(
                box,
                if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) listOf(FaceContour(FaceContour.FACE, contour)) else emptyList(),
                if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) eyes else emptyList()
            )
        )
    }

    private fun mean(colors: List<Int>) = Color.rgb(
        colors.sumOf { Color.red(it) } / colors.size,
        colors.sumOf { Color.green(it) } / colors.size,
        colors.sumOf { Color.blue(it) } / colors.size
    )

    private fun distance(a: Int, b: Int) =
        abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))
}
