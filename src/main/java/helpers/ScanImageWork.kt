package helpers

import app.core.AppServices
import kotlinx.coroutines.CoroutineScope
import mrz.scan.NfcDataReader
import rentabex.verify.sdk.model.Scan
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** The document side to submit: the Scan built from the document-scan store's raw MRZ lines. */
class ScanImageWork(private val activity: SkipNfcLiveNessActivity) : suspend (CoroutineScope) -> Scan {
    override suspend fun invoke(p1: CoroutineScope): Scan {
        val store = AppServices.getInstance()
        return NfcDataReader.buildScan(listOfNotNull(store.mrzLine2, store.mrzLine1.ifEmpty { null }))
    }
}
