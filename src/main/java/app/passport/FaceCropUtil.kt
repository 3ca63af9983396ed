/*
 * Finds a face in an ID-card bitmap with ML Kit and returns a padded crop of it, or null, through
 * a callback. detectFaces builds an accurate detector that finds all landmarks and contours, then
 * runs it asynchronously. Success goes to processDetectedFaces, failure to reportFailure, and
 * either outcome to closeDetector. processDetectedFaces picks one face. If scaleImage is set it
 * crops that face with cropPassportFace; otherwise it first runs an eye-to-contour symmetry check
 * and then crops with cropFaceRegion. Each path through detectFaces ends by calling onComplete,
 * with null when there is no face, the face is rejected, or an exception is caught.
 */
package app.passport

import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlin.math.abs

object FaceCropUtil {

    /**
     * Returns at once; onComplete runs later from the task listeners. The exception is when
     * building the detector or the input image throws: then onComplete runs synchronously with
     * null.
     */
    fun detectFaces(
        idCardBitmap: Bitmap,
        scaleImage: Boolean,
        onComplete: (Bitmap?) -> Unit
    ) {
        try {
            val highAccuracyOpts =
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                    .build()

            val detector = FaceDetection.getClient(highAccuracyOpts)

            // Rotation 0 treats the bitmap as already upright. Every box, contour and landmark the
            // detector returns is therefore in idCardBitmap's own pixel coordinates, and both crop
            // methods rely on that.
            val inputImage = InputImage.fromBitmap(idCardBitmap, 0)

            detector.process(inputImage)
                .addOnSuccessListener { faces: List<Face> ->
                    processDetectedFaces(idCardBitmap, scaleImage, onComplete, faces)
                }
                .addOnFailureListener { e ->
                    reportFailure(onComplete, e)
                }
                .addOnCompleteListener {
                    // The complete listener runs whether the task succeeded or failed, so the
                    // detector is released on both paths.
                    closeDetector(detector, it)
                }

        } catch (e: Exception) {
            Log.e("FaceDetectionUtil", "Error initializing face detector", e)
            onComplete(null)
        }
    }
    /**
     * Each branch below either rejects with null or hands the chosen face to one of the crop
     * methods. Any exception thrown while cropping is caught here and turned into a null result.
     */
    private fun processDetectedFaces(
        idCardBitmap: Bitmap,
        scaleImage: Boolean,
        onComplete: (Bitmap?) -> Unit,
        faces: List<Face>
    ) {
        if (faces.isEmpty()) {
            Log.w("FaceDetectionUtil", "No faces detected in the image")
            onComplete(null)
            return
        }

        try {
            Log.d("FaceDetectionUtil", "Detected ${faces.size} faces in ${idCardBitmap.width}x${idCardBitmap.height} image")

            // The largest-area pick happens only when there are exactly two faces. With one face,
            // or three or more, the detector's first face is used as is. Example: areas 120x150 =
            // 18000 and 60x80 = 4800 select the first face.
            val selectedFace = if (faces.size == 2) {
                Log.d("FaceDetectionUtil", "Found 2 faces, selecting the largest one")

                val largestFace = faces.maxByOrNull { face ->
                    val bounds = face.boundingBox
                    val area = bounds.width() * bounds.height()
                    Log.d("FaceDetectionUtil", "Face area: $area, bounds: $bounds")
                    area
                }

                largestFace ?: run {
                    Log.w("FaceDetectionUtil", "No valid face found, using fallback")
                    faces[0]
                }
            } else {
                faces[0]
            }

            if (scaleImage) {
                // The detector ran on idCardBitmap itself, so the box is already in its pixels.
                cropPassportFace(idCardBitmap, idCardBitmap, selectedFace, onComplete)
            } else {
                // A missing face contour becomes an empty list. That list fails the size > 10 test
                // below, so the symmetry check is skipped rather than the face being rejected.
                val faceContour =
                    selectedFace.getContour(FaceContour.FACE)
                        ?.points
                        ?: emptyList<PointF>()

                val lEye = selectedFace.getLandmark(FaceLandmark.LEFT_EYE)?.position
                val rEye = selectedFace.getLandmark(FaceLandmark.RIGHT_EYE)?.position

                Log.d("FaceDetectionUtil", "cropFaceFromIDCard:face ${faceContour.size}")

                // The symmetry test needs both eyes and more than 10 contour points. If any of
                // these is missing, the face goes straight to cropFaceRegion.
                if (lEye != null && rEye != null) {
                    if (faceContour.size > 10) {

                        // Compare each eye's distance to the outermost contour point on its side
                        val leftMost = faceContour.minByOrNull { it.x }?.x ?: 0f
                        val rightMost = faceContour.maxByOrNull { it.x }?.x ?: 0f

                        // Example: contour x runs from 100 to 300, the left eye is at 140 and the
                        // right eye at 255. That gives distLeft 40 and distRight 45, a difference
                        // of 5, which exceeds the 3-pixel limit below and rejects the face.
                        val distLeft = lEye.x - leftMost
                        val distRight = rightMost - rEye.x

                        val symmetryDiff = abs(distLeft - distRight)
                        Log.d("FaceDetectionUtil", "cropFaceFromIDCard:symetric ${faceContour.size}   $symmetryDiff")

                            // The 3-pixel threshold is absolute, not scaled to face size, so small
                            // and large faces get the same tolerance.
                            if (symmetryDiff > 3f) {
                            Log.d("FaceDetectionUtil", "cropFaceFromIDCard:symetric1 $symmetryDiff")
                            Log.w("FaceDetectionUtil", "Face rejected due to asymmetry (possible obstruction on one side)")
                            onComplete(null)
                            return
                        }
                    }
                }
                cropFaceRegion(idCardBitmap, selectedFace, onComplete)
            }
        } catch (e: Exception) {
            Log.e("FaceDetectionUtil", "Error processing face detection results", e)
            onComplete(null)
        }
    }

    /**
     * Maps the face box from resizedBitmap coordinates into originalBitmap using the per-axis size
     * ratio. It then pads the box by 35% of its size, with a 25-pixel floor, clamps it to the
     * original bitmap and crops. Example: with equal bitmaps (ratio 1), a box 100 wide at left 50
     * gets 35 px of padding, so the crop starts at x 15. At left 20 the start would clamp to 0.
     */
    fun cropPassportFace(
        originalBitmap: Bitmap,
        resizedBitmap: Bitmap,
        face: Face,
        onComplete: (Bitmap?) -> Unit
    ) {
        val widthRatio = originalBitmap.width.toFloat() / resizedBitmap.width
        val heightRatio = originalBitmap.height.toFloat() / resizedBitmap.height

        val bounds = face.boundingBox
        val faceBounds = android.graphics.Rect(
            (bounds.left * widthRatio).toInt(),
            (bounds.top * heightRatio).toInt(),
            (bounds.right * widthRatio).toInt(),
            (bounds.bottom * heightRatio).toInt()
        )

        // Example: a 60-pixel-tall box gives 21 px of padding, which the floor raises to 25.
        val horizontalPadding = maxOf((faceBounds.width() * 0.35f).toInt(), 25)
        val verticalPadding = maxOf((faceBounds.height() * 0.35f).toInt(), 25)

        val left = (faceBounds.left - horizontalPadding).coerceAtLeast(0)
        val top = (faceBounds.top - verticalPadding).coerceAtLeast(0)
        // Clamping only cuts the padding on the side that reaches the edge, so the crop is no
        // longer centred on the face along that axis.
        val right = (faceBounds.right + horizontalPadding).coerceAtMost(originalBitmap.width)
        val bottom = (faceBounds.bottom + verticalPadding).coerceAtMost(originalBitmap.height)

        val width = right - left
        val height = bottom - top

        val croppedBitmap = Bitmap.createBitmap(
            originalBitmap,
            left,
            top,
            width,
            height
        )

        Log.d(
            "FaceDetectionUtil",
            "Passport face cropped successfully: ${croppedBitmap.width}x${croppedBitmap.height}"
        )
        onComplete(croppedBitmap)
    }

    private fun reportFailure(onComplete: (Bitmap?) -> Unit, e: Exception) {
        Log.e("FaceDetectionUtil", "Face detection failed", e)
        onComplete(null)
    }

    /**
     * The task argument is not read; the detector is closed whatever the task's outcome.
     */
    private fun closeDetector(
        detector: com.google.mlkit.vision.face.FaceDetector,
        task: com.google.android.gms.tasks.Task<*>
    ) {
        detector.close()
    }
    /**
     * Crops the face's bounding box out of originalBitmap, padded by 20% per axis with a 15-pixel
     * floor and clamped to the bitmap's edges. The box is used without scaling, so it must already
     * be in originalBitmap's coordinates. The method returns null for empty boxes and for crops
     * that collapse after clamping. Lost edge padding and thin margins are only logged.
     */
    fun cropFaceRegion(
        originalBitmap: Bitmap,
        face: Face,
        onComplete: (Bitmap?) -> Unit
    ) {
        val faceBounds = face.boundingBox

        Log.d("FaceDetectionUtil", "Selected face bounds: $faceBounds")

        // The fraction of the image covered by the box is only logged; it does not affect the
        // crop.
        val faceAreaRatio =
            (faceBounds.width() * faceBounds.height()).toFloat() / (originalBitmap.width * originalBitmap.height)
        Log.d(
            "FaceDetectionUtil",
            "Face size ratio: ${"%.4f".format(faceAreaRatio)} (${faceBounds.width()}x${faceBounds.height()})"
        )

        // Example: a 200x250 box gets 40x50 padding; a 60-wide box gets 12, which is raised to 15.
        val dynamicHorizontalPadding = maxOf((faceBounds.width() * 0.2f).toInt(), 15)
        val dynamicVerticalPadding = maxOf((faceBounds.height() * 0.2f).toInt(), 15)

        Log.d(
            "FaceDetectionUtil",
            "Padding: ${dynamicHorizontalPadding}x${dynamicVerticalPadding} pixels " +
                    "(${"%.1f".format(dynamicHorizontalPadding.toFloat() / faceBounds.width() * 100)}% x ${
                        "%.1f".format(
                            dynamicVerticalPadding.toFloat() / faceBounds.height() * 100
                        )
                    }%)"
        )

        // A zero or negative size means there is no usable box, so nothing is cropped.
        if (faceBounds.width() <= 0 || faceBounds.height() <= 0) {
            Log.w("FaceDetectionUtil", "Invalid face bounds detected")
            onComplete(null)
            return
        }

        val idealLeft = faceBounds.left - dynamicHorizontalPadding
        val idealTop = faceBounds.top - dynamicVerticalPadding
        val idealRight = faceBounds.right + dynamicHorizontalPadding
        val idealBottom = faceBounds.bottom + dynamicVerticalPadding

        val adjustedLeft = idealLeft.coerceAtLeast(0)
        val adjustedTop = idealTop.coerceAtLeast(0)
        val adjustedRight = idealRight.coerceAtMost(originalBitmap.width)
        val adjustedBottom = idealBottom.coerceAtMost(originalBitmap.height)

        if (idealLeft < 0) {
            Log.w(
                "FaceDetectionUtil",
                "Face near LEFT edge! Lost ${abs(idealLeft)} pixels of left padding"
            )
        }
        if (idealTop < 0) {
            Log.w(
                "FaceDetectionUtil",
                "Face near TOP edge! Lost ${abs(idealTop)} pixels of top padding"
            )
        }
        if (idealRight > originalBitmap.width) {
            val lostRight = idealRight - originalBitmap.width
            Log.w("FaceDetectionUtil", "Face near RIGHT edge! Lost $lostRight pixels of right padding")
        }
        if (idealBottom > originalBitmap.height) {
            val lostBottom = idealBottom - originalBitmap.height
            Log.w("FaceDetectionUtil", "Face near BOTTOM edge! Lost $lostBottom pixels of bottom padding")
        }

        // Margins are measured after clamping, so they show how much padding survived. Example: a
        // box at left 10 with 40 px of padding clamps to 0, leaving a left margin of 10.
        val leftMargin = faceBounds.left - adjustedLeft
        val topMargin = faceBounds.top - adjustedTop
        val rightMargin = adjustedRight - faceBounds.right
        val bottomMargin = adjustedBottom - faceBounds.bottom

        Log.d(
            "FaceDetectionUtil",
            "Actual margins: L:$leftMargin T:$topMargin R:$rightMargin B:$bottomMargin"
        )

        // A margin under 5 px on any side only logs a warning; the crop still goes ahead.
        val minSafeMargin = 5
        if (leftMargin < minSafeMargin || topMargin < minSafeMargin ||
            rightMargin < minSafeMargin || bottomMargin < minSafeMargin
        ) {
            Log.w("FaceDetectionUtil", "POTENTIAL HALF-FACE RISK: Insufficient margins detected!")
        }

        // A box lying wholly outside the bitmap can leave right <= left or bottom <= top after
        // clamping. createBitmap needs a positive width and height, so the method returns null
        // instead.
        if (adjustedRight <= adjustedLeft || adjustedBottom <= adjustedTop) {
            Log.e("FaceDetectionUtil", "Invalid crop dimensions after boundary adjustment")
            onComplete(null)
            return
        }

        val cropWidth = adjustedRight - adjustedLeft
        val cropHeight = adjustedBottom - adjustedTop

        val croppedBitmap = Bitmap.createBitmap(
            originalBitmap,
            adjustedLeft,
            adjustedTop,
            cropWidth,
            cropHeight
        )

        Log.d(
            "FaceDetectionUtil",
            "Successfully cropped face: ${cropWidth}x$cropHeight from ${originalBitmap.width}x${originalBitmap.height}"
        )
        onComplete(croppedBitmap)
    }
}
