package examples

import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Location
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.VerifySdkEnvironment

/**
 * A host app's part, through the SDK's public calls only: initialize, verify, submit a verification
 * and read it back. Each callback's result is shown in a TextView and printed.
 * A plain submitVerification gives the host no id: the backend's answer, with the verification id,
 * reaches the host through the callback of a running verify flow, once the SDK's screen has played
 * its completion. So the host starts verify(OMAN_ID) and submits when that screen covers it (onStop).
 */
class ExampleHostActivity : AppCompatActivity() {
    private lateinit var text: TextView
    private val sdk get() = VerifySDKManager.getInstance()
    private var submitWhenCovered = false
    /** True once the last callback this run expects has arrived. */
    var done = false
    val shown get() = text.text

    private fun show(line: String) {
        println("[example host] $line")
        text.append(line + "\n")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        setContentView(text)
        sdk.setEnvironment(VerifySdkEnvironment.Production)
        sdk.initialize("stub-sdk-key", System.getProperty("example.secret", "stub-sdk-secret"), "en", null, object : AuthCallback {
            override fun initializeResponse(isSuccess: Boolean, message: String?) {
                show("initialize: success=$isSuccess message=$message")
                if (!isSuccess) {
                    done = true
                    return
                }
                sdk.verify(DocumentType.OMAN_ID) { response ->
                    show("verify(OMAN_ID): $response")
                    sdk.getVerificationResult(response.verificationId ?: "") {
                        show("getVerificationResult: $it")
                        done = true
                    }
                }
                submitWhenCovered = true
            }
        })
        sdk.verify(DocumentType.OTHER) { show("verify(OTHER): $it") }
    }

    override fun onStop() {
        super.onStop()
        if (!submitWhenCovered) return
        submitWhenCovered = false
        sdk.submitVerification(DocumentVerification(
            activeLivenessImage = Base64.encodeToString("made-up liveness image".toByteArray(), Base64.NO_WRAP),
            metadata = MetaDataModel("2026-12-16 10:00:00", Location(23.6, 58.5), null, null, "Android",
                Build.VERSION.RELEASE, "OM", "example-device", Build.MODEL, deviceId = "example-document"),
            documentType = DocumentType.OMAN_ID.name
        ))
    }
}
