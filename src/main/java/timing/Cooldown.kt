package timing

import runtime.Clock

/**
 * Ready at most once per [seconds]; a ready check that answers true starts the next period.
 */
class Cooldown(private val seconds: Int) {
    private var readyAt = Long.MIN_VALUE

    fun isReady(): Boolean {
        val now = Clock.now()
        if (now < readyAt) return false
        readyAt = now + seconds * 1000L
        return true
    }
}
