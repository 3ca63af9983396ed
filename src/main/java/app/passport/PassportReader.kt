package app.passport

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** Receives the result of a passport read. Both calls come on the main thread. */
interface PassportCallBack {
    fun onPassportRead(bitmap: Bitmap, text: Text)
    fun onFailure(e: Exception)
}

/** Reads the text of a cropped passport image with on-device text recognition. */
object PassportReader {
    fun setBitmapProfile(bitmap: Bitmap, cropX: Int, cropY: Int) = Profile(bitmap, cropX, cropY)

    /** A cropped capture, with where its crop starts on the screen. */
    class Profile(val bitmap: Bitmap, val cropX: Int, val cropY: Int) {
        /** The listeners are tied to [activity], so they are dropped when it stops. */
        fun read(activity: FragmentActivity, callback: PassportCallBack) {
            try {
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(activity) { callback.onPassportRead(bitmap, it) }
                    .addOnFailureListener(activity) { callback.onFailure(it) }
                    .addOnCompleteListener { recognizer.close() }
            } catch (e: Exception) {
                activity.runOnUiThread { callback.onFailure(e) }
            }
        }
    }
}
