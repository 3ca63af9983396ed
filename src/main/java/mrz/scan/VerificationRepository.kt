/*
 * Turns Retrofit responses from the verification API into AuthState values for callers such as
 * SubmitVerificationTask, which also use its apiService and context. Each mapper returns
 * InitSuccessState with the body only for HTTP 200 with a body. Any other successful code with a
 * body gives an ErrorResult with the body's message. A successful response with no body gives the
 * null-body error, and a failed response gives the error body text or a generic unknown error.
 */
package mrz.scan

import android.content.Context
import api.VerificationApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import core.AuthState
import core.ErrorResult
import core.InitSuccessState
import rentabex.verify.sdk.model.ScanData
import rentabex.verify.sdk.model.UploadFileResponse
import rentabex.verify.sdk.model.VerificationResponse
import rentabex.verify.sdkNew.R
import retrofit2.Response

class VerificationRepository(
    val apiService: VerificationApi,
    val context: Context
) {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    fun mapUploadResponse(response: Response<UploadFileResponse>): AuthState =
        if (response.isSuccessful) {
            response.body()?.let { body ->
                if (response.code() == 200) InitSuccessState(body)
                else ErrorResult(body.message ?: context.getString(R.string.error_unknown))
            } ?: ErrorResult(context.getString(R.string.error_response_body_null))
        } else {
            ErrorResult(response.errorBody()?.string() ?: context.getString(R.string.error_unknown))
        }

    fun mapVerificationResponse(response: Response<VerificationResponse>): AuthState =
        if (response.isSuccessful) {
            response.body()?.let { body ->
                if (response.code() == 200) InitSuccessState(body)
                else ErrorResult(body.message ?: context.getString(R.string.error_unknown))
            } ?: ErrorResult(context.getString(R.string.error_response_body_null))
        } else {
            ErrorResult(response.errorBody()?.string() ?: context.getString(R.string.error_unknown))
        }

    /**
     * Unlike the other two mappers, a successful non-200 response here passes body.message as it
     * is, with no fallback text.
     */
    fun mapScanResponse(response: Response<ScanData>) : AuthState =
        if (response.isSuccessful) {
            response.body()?.let { body ->
                if (response.code() == 200) InitSuccessState(body)
                else ErrorResult(body.message)
            } ?: ErrorResult(context.getString(R.string.error_response_body_null))
        } else {
            ErrorResult(response.errorBody()?.string() ?: context.getString(R.string.error_unknown))
        }
}
