/*
 * Handles a captured camera frame by converting it to an upright bitmap, then takes one of two
 * paths depending on whether the host's scan type matches the e-passport string. On the e-passport
 * path, the bitmap is stored on the host and a background coroutine runs PassportCropTask. That
 * task derives a bounding box from the display size, writes the box size and offset into host
 * fields, crops, shows the scanning views, and hands the crop to PassportReader. On the other
 * path, the bitmap is JPEG-encoded and passed to one of the host's two capture handlers.
 */
package app.passport

import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rentabex.verify.sdkNew.R
import java.io.ByteArrayOutputStream

class PassportCaptureCallback(private val host: PassportCaptureFragment) :
    ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        Log.d("TAG", "onCaptureSuccess: ")
        host.binding.animationView.setMaxFrame(80)
        super.onCaptureSuccess(image)

        // The !! throws if scanType holds no value; the match ignores case against the localized
        // e_passport string.
        if (host.state.value.liveData.scanType.value!!.equals(
                host.context.getString(R.string.e_passport),
                ignoreCase = true
            )
        ) {
            // The rotation degrees let convertToUpRightBitmap turn the frame upright.
            val inputImage =
                image.image?.let { imageData ->
                    InputImage.fromMediaImage(
                        imageData,
                        image.imageInfo.rotationDegrees
                    )
                }
            // Without a media image there is nothing to convert, so the proxy is released and the
            // capture ends here.
            if (inputImage == null) {
                image.close()
                return
            }
            try {
                val bitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)
                image.close()
                // Must be stored before the launch below, since PassportCropTask reads
                // capturedBitmap with !!.
                host.capturedBitmap = bitmap

                // Each capture builds a new scope on the Default dispatcher, so cropping and
                // reading run off the callback's thread.
                CoroutineScope(Dispatchers.Default).launch { PassportCropTask(host).run() }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        } else {

            val inputImage =
                image.image?.let { imageData ->
                    InputImage.fromMediaImage(
                        imageData,
                        image.imageInfo.rotationDegrees
                    )
                }
            if (inputImage == null) {
                image.close()
                return
            }
            try {
                val bitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)
                image.close()
                val os = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                // After encoding, only the byte stream is passed on, so the bitmap's pixels can be
                // released.
                bitmap.recycle()
                // Both flags must hold exactly: if auto capture is true but isProcessing is null
                // or true, processCapture runs instead.
                if (host.state.value.liveData.autoCaptureEnabled.value == true && host.state.value.liveData.isProcessing.value == false) {
                    host.processPassportCapture(os)
                } else {
                    host.processCapture(os)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

}

/**
 * Crops the stored capture to a box inset from the display edges by the host's buffer fraction,
 * then starts the passport read.
 */
private class PassportCropTask(private val host: PassportCaptureFragment) : Runnable {

    /**
     * Returns the receiver's simple class name; inside this class that is the task itself.
     */
    private fun <T : Any> T.TAG() = javaClass.simpleName

    override fun run() {
        val outputStream = ByteArrayOutputStream()

        Log.d(TAG(), "run: Passport Image Crop Fart<")
        val metrics = DisplayMetrics()
        host.requireActivity().windowManager.defaultDisplay.getMetrics(metrics)

        Log.d(TAG(), "run: Passport Image Crop Start<")

        /* get size of preview/bounding box image */
        val imageWidth = metrics.widthPixels.toFloat()
        val imageHeight = metrics.heightPixels.toFloat()
        // Each side is moved inward by buffer/100 of that dimension, so the box stays centred on
        // the display.
        val bounding = android.graphics.Rect(
            ((host.buffer / 100 * imageWidth).toInt()),
            ((host.buffer / 100 * imageHeight).toInt()),
            (imageWidth - (host.buffer / 100 * imageWidth)).toInt(),
            (imageHeight - (host.buffer / 100 * imageHeight)).toInt()
        )

        /* set the width/height of bounding box image */
        host.screenWidth =
            imageWidth - (host.buffer / 100 * imageWidth) - (host.buffer / 100 * imageWidth)
        // Width and height are the display size minus the inset taken twice, once per side.
        host.screenHeight =
            imageHeight - (host.buffer / 100 * imageHeight) - (host.buffer / 100 * imageHeight)

        // The let ignores its argument; it only records the box's top-left corner, which later
        // goes to PassportReader as the crop offset.
        host.screenWidth.let {
            host.screenXCrop = bounding.left
            host.screenYCrop = bounding.top
        }

        /* crop image to fit within bounding box */
        val croppedBitmap = ScanBoxCropper.resize(
            outputStream, {
                host.capturedBitmap!!
            },
            0.7f, 500.0f, 0.7f, host.buffer / 100,
            host.screenWidth,
            host.screenHeight
        )

        Log.d(TAG(), "run: Passport Image Crop Complete<")

        // This runs on the Default dispatcher, so the views are touched on the main thread.
        host.requireActivity().runOnUiThread {
            host.binding.progressCircularLayout.visibility = View.VISIBLE
            host.binding.scanningLayout.visibility = View.VISIBLE
            host.binding.scanningLayout.playAnimation()
        }

        Log.d(TAG(), "run: Passport Image Crop Show<")

        // The offsets let the reader relate the crop back to screen space; the !! throws if no
        // passport callback is set.
        PassportReader
            .setBitmapProfile(croppedBitmap, host.screenXCrop, host.screenYCrop)
            .read(host.requireActivity(), host.passportCallBack!!)

        Log.d(TAG(), "run: Passport Image Crop Read<")
    }
}
