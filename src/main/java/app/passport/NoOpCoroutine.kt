package app.passport

/**
 * run takes no input and returns without any effect.
 */
class NoOpCoroutine {
    // Intentionally does nothing.
    fun run() {
    }
}
