package helpers

import android.graphics.Bitmap
import android.util.Base64
import app.core.AppServices
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdk.utils.SdkConfig

/**
 * The liveness images to submit, as Base64 JPEG (scaled by the screen's scaleBitmap): (active,
 * passive). In a single-mode run the captured image stands in for the missing one.
 */
class CaptureImageWork(private val activity: SkipNfcLiveNessActivity) : suspend (CoroutineScope) -> Pair<String?, String?> {
    override suspend fun invoke(p1: CoroutineScope): Pair<String?, String?> {
        val session = AppServices.session.state()
        val single = session.capturedImage.takeUnless { SdkConfig.isActiveLiveNessEnabled && SdkConfig.isPassiveLiveNessEnabled }
        val active = if (SdkConfig.isActiveLiveNessEnabled) session.activeImage ?: single else null
        val passive = if (SdkConfig.isPassiveLiveNessEnabled) session.passiveImage ?: single else null
        return encode(active) to encode(passive)
    }

    private fun encode(image: Bitmap?): String? = image?.let {
        val out = ByteArrayOutputStream()
        activity.scaleBitmap(it).compress(Bitmap.CompressFormat.JPEG, 90, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
