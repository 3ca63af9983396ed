package app.passport

import com.google.gson.Gson

/** The one Gson the SDK uses for requests and responses. */
object GsonProvider {
    private val instance = Gson()

    fun gson(): Gson = instance
}
