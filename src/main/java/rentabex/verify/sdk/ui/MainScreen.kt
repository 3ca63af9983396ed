package rentabex.verify.sdk.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import rentabex.verify.sdk.utils.SdkConfig
import rentabex.verify.sdkNew.R

/**
 * Entry screen of `verify`: opens the first step the configuration enables, passing the document
 * type under R.string.doc_key, and closes. Document scan comes first, then liveness (through its
 * instructions when SdkConfig.showInstructions).
 * It is not a BaseActivity, so the first real step starts the VPN monitor and gets its per-screen log.
 */
class MainScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = when {
            SdkConfig.isOcrEnabled -> CameraXLiveActivity::class.java
            SdkConfig.isActiveLiveNessEnabled || SdkConfig.isPassiveLiveNessEnabled ->
                if (SdkConfig.showInstructions) LivenessInstructionActivity::class.java
                else SkipNfcLiveNessActivity::class.java
            else -> null
        }
        next?.let {
            startActivity(Intent(this, it).putExtra(getString(R.string.doc_key), SdkConfig.viewType?.name))
        }
        finish()
    }
}
