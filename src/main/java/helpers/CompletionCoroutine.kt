package helpers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/**
 * The verified path's second way out: finishes the screen after the completion animation's time,
 * should the animation itself never end (e.g. its composition did not load).
 */
class CompletionCoroutine(private val activity: SkipNfcLiveNessActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        delay(FINISH_AFTER_MS)
        if (!activity.isFinishing) activity.finish()
    }

    private companion object {
        const val FINISH_AFTER_MS = 4000L
    }
}
