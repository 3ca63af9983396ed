// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served to this build).
package com.google.mlkit.vision.face

import android.graphics.Rect

/** One face found by FaceDetector: its box, and its contour and landmarks when asked for. */
class Face internal constructor(
    val boundingBox: Rect,
    private val contours: List<FaceContour>,
    private val landmarks: List<FaceLandmark>
) {
    fun getContour(contourType: Int): FaceContour? = contours.firstOrNull { it.faceContourType == contourType }

    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == landmarkType }
}
