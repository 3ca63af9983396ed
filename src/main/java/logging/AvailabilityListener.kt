package logging

/** Told when something a screen waited for (e.g. its theme) has become available. */
interface AvailabilityListener {
    fun onAvailable()
}
