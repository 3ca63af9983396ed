/*
 * login records the request, calls the login endpoint on Dispatchers.IO and posts one AuthState to
 * authResult. The state is InitSuccessState with the body only when the HTTP call succeeded and
 * the body carries a token; any other outcome, thrown exceptions included, becomes ErrorResult
 * with the best message available.
 */
package t

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiClient
import app.core.AppServices
import h.AuthRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import l.AuthState
import l.ErrorResult
import l.InitSuccessState
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R

/** Logs in with the SDK key and secret; on success keeps the token and the app id and key. */
class AuthViewModel(private val context: Context) : ViewModel() {
    val authResult = ResultLiveData<AuthState>()
    val authRequest = MutableLiveData<AuthRequest?>()

    fun login(request: AuthRequest) {
        // setValue must run on the main thread, so login must be called from it.
        authRequest.value = request
        viewModelScope.launch(Dispatchers.IO) {
            val state = try {
                val response = ApiClient.api().login(request)
                val body = response.body()
                val data = body?.data
                // Success needs both an HTTP success code and a non-null token; a 200 without a
                // token becomes an error.
                if (response.isSuccessful && data?.token != null) {
                    SdkConfig.registerToken = data.token
                    AppServices.getInstance().appId = data.appId
                    AppServices.getInstance().appKey = data.appKey
                    InitSuccessState(body)
                } else {
                    // Message order: the body's message, then the message read from the error
                    // body, then the generic unknown-error string.
                    ErrorResult(body?.message ?: ApiClient.messageOf(response.errorBody()?.string())
                        ?: context.getString(R.string.error_unknown))
                }
            } catch (e: Exception) {
                ErrorResult(e.localizedMessage ?: context.getString(R.string.error_unknown))
            }
            // postValue because this runs on an IO thread.
            authResult.postValue(state)
        }
    }
}
