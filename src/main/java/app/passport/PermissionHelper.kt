package app.passport

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import core.RequestCallback
import java.util.concurrent.atomic.AtomicInteger

/** Asks for the fine location permission and hands the answer to a RequestCallback. */
object PermissionHelper {
    private val keys = AtomicInteger()

    /** Answers at once when already granted; else asks through the activity's result registry (one-shot). */
    fun request(activity: ComponentActivity, callback: RequestCallback) {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true)
            return
        }
        lateinit var launcher: ActivityResultLauncher<String>
        launcher = activity.activityResultRegistry.register(
            "location_permission_${keys.incrementAndGet()}", ActivityResultContracts.RequestPermission()
        ) { granted ->
            launcher.unregister()
            callback.onResult(granted)
        }
        launcher.launch(permission)
    }
}
