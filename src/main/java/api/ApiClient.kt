package api

import app.passport.GsonProvider
import com.google.gson.JsonParser
import rentabex.verify.sdk.utils.SdkConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the VerificationApi for SdkConfig.baseUrl as it is at call time. */
object ApiClient {
    private var cached: Pair<String, VerificationApi>? = null

    @Synchronized
    fun api(): VerificationApi {
        val url = SdkConfig.baseUrl
        cached?.let { if (it.first == url) return it.second }
        return Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson()))
            .build()
            .create(VerificationApi::class.java)
            .also { cached = url to it }
    }

    /** The "message" of a JSON error body, else the body itself. */
    fun messageOf(raw: String?): String? =
        raw?.let { runCatching { JsonParser.parseString(it).asJsonObject.get("message").asString }.getOrDefault(it) }
}
