package j

import android.app.Activity
import java.lang.ref.WeakReference

/** The foreground activity, kept up to date by the SDK's activity lifecycle callbacks. */
object ActivityHolder {
    @Volatile
    var currentActivity: WeakReference<Activity>? = null
}
