package app.passport

import android.content.Context

/** The SDK's preferences ("sp"), where initialize stores the chosen language. */
class PreferenceStorage(context: Context) {
    private val prefs = context.getSharedPreferences("sp", Context.MODE_PRIVATE)

    /** The stored language code; "sys_def" means follow the device language. */
    val preferencesState: String
        get() = prefs.getString("preferred_locale", "sys_def") ?: "sys_def"
}
