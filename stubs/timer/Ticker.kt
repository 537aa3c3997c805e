// Stand-in for the engine's frame ticker: virtual milliseconds, advanced in fixed steps by the host.
// No wall clock and no threads, so a run is repeatable.
package timer

class Ticker(private val stepMs: Long = 20L) {
    var time = 0L
        private set
    private val listeners = ArrayList<(Float) -> Unit>()
    private val timers = ArrayList<Pair<Long, () -> Unit>>()

    init {
        current = this
    }

    fun add(listener: (Float) -> Unit) { listeners.add(listener) }

    fun remove(listener: (Float) -> Unit) { listeners.remove(listener) }

    /** Runs [block] on the first frame at or after [delay] virtual milliseconds from now. */
    fun postDelayed(block: () -> Unit, delay: Int) {
        val due = time + delay
        val index = timers.indexOfFirst { it.first > due }
        timers.add(if (index < 0) timers.size else index, due to block)
    }

    /** Advances virtual time by [ms], one fixed step at a time: due timers first, then the listeners. */
    fun advance(ms: Long) {
        val end = time + ms
        while (time < end) {
            time += stepMs
            while (timers.isNotEmpty() && timers[0].first <= time) timers.removeAt(0).second()
            listeners.toList().forEach { it(stepMs / 1000f) }
        }
    }

    companion object {
        /** The ticker of the running host; each new ticker becomes the current one. */
        var current: Ticker? = null
    }
}
