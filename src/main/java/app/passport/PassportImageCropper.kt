/*
 * Crops the passport bitmap held by the owning fragment, dropping its top and bottom tenths. It
 * encodes the result as JPEG at quality 85 and stores both the bytes and the bitmap on the
 * AppServices singleton. Only after that does it switch to the main dispatcher to show the crop
 * and clear the overlay. Any exception along the way is logged.
 */
package app.passport

import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.core.AppServices

class PassportImageCropper(private val owner: PassportScanFragment) {
    suspend fun cropAndShow() {
        try {
            val originalBitmap = owner.croppedBitmap
            // Example: a bitmap 1000 pixels high gives newTop 100 and newHeight 800, so rows 100
            // to 899 are kept at full width.
            val newTop = (originalBitmap.height * 0.1).toInt()
            val newHeight = (originalBitmap.height * 0.8).toInt()
            val croppedBitmap = Bitmap.createBitmap(
                originalBitmap,
                0,
                newTop,
                originalBitmap.width,
                newHeight
            )

            val byteArrayOutputStream = ByteArrayOutputStream()
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
            val croppedImageBytes = byteArrayOutputStream.toByteArray()

            AppServices.getInstance().croppedImageBytes = croppedImageBytes
            AppServices.getInstance().croppedImage = croppedBitmap

            withContext(Dispatchers.Main) {
                owner.runOnUiThread {
                    owner.showPassportImage(croppedBitmap)
                    owner.binding.overlay.clearBitmap()
                }
            }
        } catch (e: Exception) {
            Log.e("TAG", "Error processing passport image", e)
            withContext(Dispatchers.Main) {
            }
        }
    }
}
