/*
 * Each public call launches on Dispatchers.IO in viewModelScope, builds a fresh
 * VerificationRepository and turns the backend's answer into a ScanDocumentResult on the shared
 * verificationResult. call() turns exceptions into ErrorResult, so every launch ends with a state.
 * reset() cancels running jobs, and the ensureActive before each post keeps a cancelled request
 * from posting. ResultLiveData wraps observers so that the null written by getVerificationResult
 * is not delivered to them.
 */
package t

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiClient
import app.passport.GsonProvider
import app.passport.SdkIdentity
import core.AuthState
import core.ErrorResult
import core.InitSuccessState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import logging.Logger
import mrz.scan.SubmitVerificationTask
import mrz.scan.VerificationRepository
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.SubmitVerification
import rentabex.verify.sdk.model.VerificationResponse

/**
 * Sends verifications and looks them up; answers arrive on verificationResult as
 * ScanDocumentResponse (submit) or GetScanResultResponse (lookup).
 */
class VerificationViewModel(private val context: Context) : ViewModel() {
    val verificationResult = ResultLiveData<ScanDocumentResult>()
    private val logger = Logger("VerificationViewModel")

    private fun repository() = VerificationRepository(ApiClient.api(), context)

    /** Drops the requests still running. */
    fun reset() {
        // Cancels only the children, so the scope stays usable for later calls.
        viewModelScope.coroutineContext.cancelChildren()
    }

    fun submitVerification(token: String, appKey: String?, verification: DocumentVerification) {
        logger.i("Submitting verification for app ${appKey ?: "-"}")
        viewModelScope.launch(Dispatchers.IO) {
            val documentId = SdkIdentity.identify(context)
            val state = SubmitVerificationTask(verification, repository(), token, documentId).execute()
            // Expects a success body of type VerificationResponse; any other state gives null
            // here.
            val data = (state as? InitSuccessState)?.let { it.body as VerificationResponse }
            ensureActive() // a reset() meanwhile drops the answer
            // On failure the result is false, the description comes from message(state), the
            // severity is empty and there is no id.
            verificationResult.postValue(
                if (data != null) ScanDocumentResult.ScanDocumentResponse(
                    result = data.data?.result ?: false,
                    description = data.message ?: "",
                    problemSeverity = data.data?.problemSeverity ?: "",
                    verificationId = data.data?.verificationId
                ) else ScanDocumentResult.ScanDocumentResponse(false, message(state), "")
            )
        }
    }

    /** Records a failed verification's artifacts; nothing is posted, the outcome is logged. */
    fun failedArtifactsVerification(token: String, appKey: String?, verification: DocumentVerification) {
        viewModelScope.launch(Dispatchers.IO) {
            val state = call {
                val gson = GsonProvider.gson()
                // Converts the DocumentVerification into a SubmitVerification by a JSON round trip
                // through the shared Gson.
                val body = gson.fromJson(gson.toJson(verification), SubmitVerification::class.java)
                val repository = repository()
                repository.mapVerificationResponse(
                    repository.apiService.failedArtifacts("Bearer $token", appKey, SdkIdentity.identify(context), body)
                )
            }
            logger.i("Failed artifacts: " + if (state is InitSuccessState) "recorded" else message(state))
        }
    }

    fun getVerificationResult(token: String, appKey: String?, verificationId: String) {
        // A new observer gets the latest value at once; clearing it keeps an earlier answer from passing for this one.
        verificationResult.value = null
        viewModelScope.launch(Dispatchers.IO) {
            val state = call {
                val repository = repository()
                repository.mapVerificationResponse(
                    repository.apiService.getVerification("Bearer $token", appKey, verificationId)
                )
            }
            val body = (state as? InitSuccessState)?.let { it.body as VerificationResponse }
            val data = body?.data
            ensureActive()
            verificationResult.postValue(
                ScanDocumentResult.GetScanResultResponse(
                    result = data?.result ?: false,
                    verificationId = data?.verificationId ?: verificationId,
                    status = data?.status,
                    verification = data?.verification,
                    message = body?.message ?: message(state)
                )
            )
        }
    }

    /**
     * Turns any exception into an ErrorResult, so callers always get a state to map.
     */
    private suspend fun call(block: suspend () -> AuthState): AuthState =
        try {
            block()
        } catch (e: Exception) {
            ErrorResult(e.localizedMessage)
        }

    /**
     * Gives an empty string for non-error states and when messageOf returns null.
     */
    private fun message(state: AuthState): String =
        ApiClient.messageOf((state as? ErrorResult)?.message) ?: ""
}

/**
 * The SDK resets a result with `value = null`; a null is stored but never handed to observers,
 * whose parameters are non-null.
 */
class ResultLiveData<T> : MutableLiveData<T>() {
    /**
     * Maps each caller's observer to its wrapper, so removeObserver can find the wrapper that was
     * actually registered.
     */
    private val wrappers = HashMap<Observer<in T>, Observer<in T>>()

    /**
     * Only observeForever is wrapped; an observer added with observe(owner, ...) is registered
     * without the null filter.
     */
    override fun observeForever(observer: Observer<in T>) {
        // Drops nulls and forwards every other value unchanged.
        val wrapper = Observer<T?> { if (it != null) observer.onChanged(it) }
        wrappers[observer] = wrapper
        super.observeForever(wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // Without a stored wrapper, the observer itself is removed, which covers observers added
        // through observe(owner, ...).
        super.removeObserver(wrappers.remove(observer) ?: return super.removeObserver(observer))
    }
}
