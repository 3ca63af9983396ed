package mrz.scan

import app.passport.GsonProvider
import core.AuthState
import core.ErrorResult
import kotlinx.coroutines.CancellationException
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.SubmitVerification
import rentabex.verify.sdkNew.R

class SubmitVerificationTask(
    private val verification: DocumentVerification,
    private val repository: VerificationRepository,
    private val token: String,
    private val documentId: String,
) {

    /**
     * The verification is converted to the request model by a JSON round trip, which matches
     * fields by name. Any exception but a cancellation becomes an ErrorResult.
     */
    suspend fun execute(): AuthState {
        return try {
            val gson   = GsonProvider.gson()
            val json   = gson.toJson(verification)

            val response = repository.apiService.submitVerification(
                "Bearer $token",
                documentId,
                gson.fromJson(json, SubmitVerification::class.java)
            )
            repository.mapVerificationResponse(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorResult(e.localizedMessage ?: repository.context.getString(R.string.error_unknown))
        }
    }
}
