/*
 * Writes messages to logcat under one tag; log is a debug-level alias of d.
 */
package logging

import android.util.Log

/** Tagged logcat logger. */
class Logger(private val tag: String) {
    fun d(msg: String) {
        Log.d(tag, msg)
    }

    fun i(msg: String) {
        Log.i(tag, msg)
    }

    fun log(msg: String) {
        Log.d(tag, msg)
    }
}
