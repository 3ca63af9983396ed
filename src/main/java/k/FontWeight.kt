package k

import android.graphics.Typeface

/** A weight of the SDK font family: its res/font suffix is the lower-case name. */
enum class FontWeight(val systemFamily: String, val style: Int) {
    REGULAR("sans-serif", Typeface.NORMAL),
    MEDIUM("sans-serif-medium", Typeface.NORMAL),
    BOLD("sans-serif", Typeface.BOLD)
}
