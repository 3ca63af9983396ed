package api

import h.AuthRequest
import okhttp3.RequestBody
import rentabex.verify.sdk.model.AuthResponse
import rentabex.verify.sdk.model.ScanData
import rentabex.verify.sdk.model.SubmitVerification
import rentabex.verify.sdk.model.UploadFileResponse
import rentabex.verify.sdk.model.VerificationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** The verification backend. Errors come back as a non-2xx status with a JSON {"message": ...}. */
interface VerificationApi {
    @POST("api/v1/auth/login")
    suspend fun login(@Body request: AuthRequest): Response<AuthResponse>

    @POST("api/v1/documents/{documentId}/verifications")
    suspend fun submitVerification(
        @Header("Authorization") authorization: String,
        @Path("documentId") documentId: String,
        @Body verification: SubmitVerification
    ): Response<VerificationResponse>

    /** Records the artifacts of a verification that failed on the device. */
    @POST("api/v1/documents/{documentId}/failed-artifacts")
    suspend fun failedArtifacts(
        @Header("Authorization") authorization: String,
        @Header("X-App-Key") appKey: String?,
        @Path("documentId") documentId: String,
        @Body verification: SubmitVerification
    ): Response<VerificationResponse>

    @GET("api/v1/verifications/{verificationId}")
    suspend fun getVerification(
        @Header("Authorization") authorization: String,
        @Header("X-App-Key") appKey: String?,
        @Path("verificationId") verificationId: String
    ): Response<VerificationResponse>

    /** Uploads the raw bytes of a file (e.g. a JPEG); the answer holds its file id. */
    @POST("api/v1/files")
    suspend fun uploadFile(
        @Header("Authorization") authorization: String,
        @Body file: RequestBody
    ): Response<UploadFileResponse>

    /** Has the backend read an uploaded image. */
    @POST("api/v1/files/{fileId}/scan")
    suspend fun scan(
        @Header("Authorization") authorization: String,
        @Path("fileId") fileId: String
    ): Response<ScanData>
}
