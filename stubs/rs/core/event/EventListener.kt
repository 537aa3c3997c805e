// Stand-in for the engine's typed event listener.
package rs.core.event

interface EventListener<T> {
    fun onEvent(event: T)
}
