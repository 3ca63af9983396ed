// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served to this build).
package com.google.mlkit.vision.face

/** What FaceDetector reports besides the box: landmarks and contours only when set to ALL. */
class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val landmarkMode: Int,
    val contourMode: Int
) {
    class Builder {
        private var performanceMode = 1
        private var landmarkMode = 1
        private var contourMode = 1

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setContourMode(mode: Int) = apply { contourMode = mode }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, contourMode)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
    }
}
