/*
 * Starts metadata collection in two stages. start resolves the document id through SdkIdentity and
 * asks AppServices to fetch credentials in the given scope. Once the credential callback supplies
 * appId and appKey, a coroutine builds a MetaDataCollector and runs collect, so the result
 * callback fires only after credentials arrive.
 */
package mrz.scan

import app.core.AppServices
import app.passport.SdkIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import rentabex.verify.sdk.model.MetaDataModel

class MetaDataLauncher(
    private val helper: NfcDataReader,
    private val scope: CoroutineScope,
    private val latitude: Double,
    private val longitude: Double,
    private val callback: (MetaDataModel) -> Unit
) {

    fun start() {
        // The document id is computed once per start call, before credentials are requested, and
        // is then captured by the credential lambda.
        val docId = SdkIdentity.identify(helper.context)
        val state = AppServices.getInstance()

        state.fetchCredentials(scope) { appId, appKey ->
            launchCollection(scope, helper, latitude, longitude, docId, callback, appId, appKey)
        }
    }

    private companion object {
        /**
         * Receives every value as a parameter because the companion has no access to the
         * launcher's instance fields.
         */
        fun launchCollection(
            scope: CoroutineScope,
            helper: NfcDataReader,
            latitude: Double,
            longitude: Double,
            docId: String,
            callback: (MetaDataModel) -> Unit,
            appId: String,
            appKey: String
        ) {
            scope.launch {
                MetaDataCollector(
                    helper = helper,
                    latitude = latitude,
                    longitude = longitude,
                    appId = appId,
                    appKey = appKey,
                    documentId = docId,
                    callback = callback
                ).collect()
            }
        }
    }
}
