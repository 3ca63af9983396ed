// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served to this build).
package com.google.mlkit.vision.face

import android.graphics.PointF

/** A point of the face, in image pixels. LEFT_EYE is the eye on the image's left. */
class FaceLandmark internal constructor(val landmarkType: Int, val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
    }
}
