package app.passport

import android.content.Context
import java.util.UUID

/** The document id: a UUID kept in the "sp" preferences, made on first use. */
object SdkIdentity {
    private const val KEY = "document_id"

    @Synchronized
    fun identify(context: Context): String {
        val prefs = context.getSharedPreferences("sp", Context.MODE_PRIVATE)
        return prefs.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }
}
