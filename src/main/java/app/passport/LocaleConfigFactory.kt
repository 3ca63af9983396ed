package app.passport

import android.content.res.Configuration
import java.util.Locale

object LocaleConfigFactory {
    /** A configuration override carrying only [locale] and its layout direction (RTL for Arabic). */
    fun create(locale: Locale): Configuration = Configuration().apply {
        setLocale(locale)
        setLayoutDirection(locale)
    }

    /** Same as [create], under the name VerifySdkManagerImpl calls. */
    fun createConfiguration(locale: Locale): Configuration = create(locale)
}
