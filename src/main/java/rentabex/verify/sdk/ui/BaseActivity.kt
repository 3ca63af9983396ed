/*
 * Applies a stored preferred locale before the context is attached, applies a runtime theme on
 * create and resume, and watches VPN status for every screen that extends it. attachBaseContext
 * reads "preferred_locale" from the "sp" preferences into oldPrefLocaleCode. onResume compares
 * that value with the one now stored and recreates the activity when they differ, so the attach
 * step runs again with the new locale. VPN results go from the listener registered in onCreate to
 * vpnResultTask on the main dispatcher, and onDestroy removes that listener. Setup, refresh and
 * sync tasks run as coroutines in lifecycleScope.
 */
package rentabex.verify.sdk.ui

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.lifecycleScope
import app.passport.LocaleConfigFactory
import app.passport.PreferenceStorage
import app.passport.SupportedLocales
import app.passport.ThemeHelper
import app.vpn.VpnManager
import app.vpn.VpnResult
import support.createSetupTask
import support.resumeRefreshTask
import support.resumeSyncTask
import support.vpnResultTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.AvailabilityListener
import logging.Logger
import org.koin.core.component.KoinComponent
import java.util.Locale

/**
 * Base Activity class for SDK activities that need runtime theme application.
 *
 * This base class ensures all children have access to runtime theme application
 * capabilities and to the preferred locale.
 */

open class BaseActivity : AppCompatActivity(), KoinComponent ,
    AvailabilityListener {  // Implement the listener
    /**
     * Created in attachBaseContext only when not yet set, so it is usable from onCreate onward.
     */
    lateinit var storage : PreferenceStorage
    /**
     * Holds the result of the latest applyTheme call; onAvailable sets it back to true.
     */
    var ready: Boolean = true
    override fun onAvailable() {
        logger.d("onAvailable: ")
        ready = true
    }
    /**
     * The tag uses the runtime class, so each subclass logs under its own simple name.
     */
    protected val logger = Logger(this::class.java.simpleName)

    override fun onDestroy() {
        super.onDestroy()
        ThemeHelper.instance.release(this)
        // The same listener instance that onCreate passed to startMonitoring is removed here.
        VpnManager.instance?.stopListening(vpnListener)
    }

    /**
     * The locale code this instance was built with; onResume compares it with the stored value to
     * decide whether to recreate.
     */
    lateinit var oldPrefLocaleCode: String
    override fun  attachBaseContext(newBase: Context) {
        // The if guards only the storage assignment; oldPrefLocaleCode is read on every call, and
        // "sys_def" is returned when nothing is stored.
        if (!::storage.isInitialized)
             storage = PreferenceStorage(newBase)
             oldPrefLocaleCode= newBase
                .getSharedPreferences("sp", Context.MODE_PRIVATE)
                .getString(
                    "preferred_locale",
                    "sys_def"
                )!!

        val supportedLocales = SupportedLocales.locales
        // Example: with "sys_def" and a system language of "fr", the result is "fr" if
        // SupportedLocales.locales contains it and "en" otherwise; a null language also gives
        // "en". An explicitly stored code is used as it is, without checking it against the list.
        val finalLocale = if (oldPrefLocaleCode == "sys_def") {
            val systemLocale =
                ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
            val lang = systemLocale?.language
            if (lang in supportedLocales) lang ?: "en" else "en"
        } else oldPrefLocaleCode

        val locale = Locale(finalLocale)
        val config = LocaleConfigFactory.create(locale)
        // The override has to be applied before super.attachBaseContext and before any resources
        // are created, because ContextThemeWrapper rejects it after that.
        applyOverrideConfiguration(config)
        super.attachBaseContext(newBase)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apply initial theme
        ready = ThemeHelper.instance.applyTheme(this,this)
        // Set title from manifest label
        try {
            // A labelRes of 0 means the manifest gives this activity no label resource, so the
            // title stays unchanged.
            val label = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).labelRes
            if (label != 0) {
                setTitle(label)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The direction comes from the resources' configuration, which attachBaseContext overrode,
        // and the decor view is pinned to it.
        val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

// Force layout direction on decorView
        window.decorView.layoutDirection = if (isRtl) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
        val vpn = VpnManager.getInstance(this)
        vpn.startMonitoring(vpnListener)
        lifecycleScope.launch {
           createSetupTask()
        }
    }

    override fun onResume() {
        val currentLocale = getSharedPreferences("sp", Context.MODE_PRIVATE)
            .getString(
                "preferred_locale",
                "sys_def"
            )!!

        // This covers a locale changed on another screen while this one was in the background:
        // recreate rebuilds the activity so that attachBaseContext reads the new value.
        if (oldPrefLocaleCode != currentLocale) {
            // Recreate to re-attach context with the new locale, then remember it
            recreate()
            oldPrefLocaleCode = currentLocale
        }

        super.onResume()

        // Reapply theme when activity resumes (e.g., after config change)
        ready = ThemeHelper.instance.applyTheme(this,this)
        // Refresh and sync run as separate coroutines, so neither waits for the other;
        // lifecycleScope cancels both when the activity is destroyed.
        lifecycleScope.launch {
            resumeRefreshTask()
        }

        lifecycleScope.launch {
            resumeSyncTask()
        }
    }

    // --- VPN log per screen ---
    private val vpnListener: (VpnResult) -> Unit = {
        collectVpnResult(it)
    }

    private fun collectVpnResult(result: VpnResult) {

        lifecycleScope.launch(Dispatchers.Main) {
            vpnResultTask(result)



        }
    }

    /**
     * Example: detected with confidence 0.873 gives "VPN Enabled! (Confidence: 87.3%)"; format
     * uses the default locale, so the decimal separator can differ.
     */
    private fun vpnStatusText(result: VpnResult): String =
        if (result.detected)
            "VPN Enabled! (Confidence: ${"%.1f".format(result.confidence * 100)}%)"
        else
            "VPN Disabled – Safe"

    fun logVpnStatus() {
        val vpn = VpnManager.getInstance(this)
        // Nothing is logged until VpnManager holds a last result.
        val status = vpn.lastResult?.let { vpnStatusText(it) } ?: return
        logger.d("VPN_STATUS (Per-Screen): $status")
    }
}
