// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served to this build).
package com.google.mlkit.vision.face

import android.graphics.PointF

/** An outline of the face, in image pixels. */
class FaceContour internal constructor(val faceContourType: Int, val points: List<PointF>) {
    companion object {
        const val FACE = 1
    }
}
