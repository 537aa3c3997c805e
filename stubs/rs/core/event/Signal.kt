// Stand-in for the engine's signal: listeners called on dispatch, once-listeners removed after one call.
package rs.core.event

class Signal {
    private val onceListeners = ArrayList<() -> Unit>()

    fun addOnce(listener: () -> Unit) { onceListeners.add(listener) }

    fun removeAll() { onceListeners.clear() }

    fun dispatch() {
        val called = onceListeners.toList()
        onceListeners.clear()
        called.forEach { it() }
    }
}
