package rentabex.verify.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.passport.DimensionConverter
import j.ActivityHolder
import java.lang.ref.WeakReference
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.dsl.module
import t.AuthViewModel
import t.VerificationViewModel
import viewmodel.LivenessViewModel

/**
 * Starts the SDK inside the host app: its Koin definitions (in the host's Koin if one is running)
 * and the tracking of the current activity. Starting again for the same application does nothing.
 */
object SdkStarter {
    private var application: Application? = null

    /** The running application, read from the framework (works without a host-given context). */
    fun currentApplication(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext as? Application ?: context as Application
        if (app === application) return
        application = app
        val sdkModule = module {
            single<Context> { app }
            single { AuthViewModel(get()) }
            single { VerificationViewModel(get()) }
            single { LivenessViewModel() }
            factory { DimensionConverter(get()) }
        }
        if (GlobalContext.getOrNull() == null) startKoin { modules(sdkModule) } else loadKoinModules(sdkModule)
        app.registerActivityLifecycleCallbacks(ActivityTracker)
    }

    /** Keeps ActivityHolder.currentActivity on the activity last created or resumed. */
    private object ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = hold(activity)
        override fun onActivityResumed(activity: Activity) = hold(activity)
        override fun onActivityDestroyed(activity: Activity) {
            if (ActivityHolder.currentActivity?.get() === activity) ActivityHolder.currentActivity = null
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        private fun hold(activity: Activity) {
            ActivityHolder.currentActivity = WeakReference(activity)
        }
    }
}
