package helpers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mrz.scan.MetaDataLauncher
import mrz.scan.NfcDataReader
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/**
 * Runs once the liveness images are in: builds the DocumentVerification (liveness images, scan,
 * NFC data, metadata with the location) and submits it. The verdict comes back through the SDK
 * manager (CallbackHolder.completionHandler, or handler.failed).
 */
class LivenessSuccessWork(private val activity: SkipNfcLiveNessActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val viewModel = activity.viewModel
        viewModel.state.backEnabled.postValue(true)
        val (active, passive) = activity.processCaptureImage()
        val scan = activity.processScanImage()
        val helper = NfcDataReader(viewModel.state, activity)
        // buildNfc shows a toast when it fails, so it runs on the main thread.
        val nfc = withContext(Dispatchers.Main) { helper.buildNfc() }
        // A fix asked for by the location callbacks may still be on its way.
        val location = withTimeoutOrNull(LOCATION_WAIT_MS) { viewModel.location.filterNotNull().first() }
        MetaDataLauncher(helper, p1, location?.latitude ?: 0.0, location?.longitude ?: 0.0) { metadata ->
            VerifySDKManager.getInstance().submitVerification(
                DocumentVerification(active, passive, scan, nfc, metadata, viewModel.state.documentId.value)
            )
        }.start()
    }

    private companion object {
        const val LOCATION_WAIT_MS = 3000L
    }
}
