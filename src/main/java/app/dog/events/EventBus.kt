package app.dog.events

import core.Threads
import village.IdleSequenceTask

class EventBus {

    private val listeners = mutableMapOf<String, MutableList<EventListener>>()
    private val activeEvents = mutableListOf<Event>()
    private val pendingEvents = mutableListOf<Event>()

    fun postEvent(event: Event, delay: Int = 0) {
        if (delay > 0) {
            // Delayed events are kept as pending so that findEvent, hasEvent and finishType see
            // them before dispatch.
            pendingEvents.add(event)
            checkNotNull(Threads.current()).postDelayed({ dispatchDelayed(event) }, delay)
            return
        }

        // An event already marked handled, such as a pending one ended by finishType, is dropped
        // without delivery.
        if (!event.getHandled()) {
            if (event.getPersistent()) {
                activeEvents.add(event)
            }

            // Listeners are copied first, so one can add or remove listeners during dispatch.
            listeners[event.getType()]?.toList()?.forEach {
                // The source task never receives its own event.
                if (it != event.getSource()) {
                    it.onEvent(event)
                }
            }
        }

        // For a post with no delay, this only matters if the same event was also pending.
        pendingEvents.remove(event)
    }

    private fun dispatchDelayed(event: Event) {
        this.postEvent(event)
    }

    fun finishType(type: String) {

        // Marking events handled stops a delayed dispatch that is still scheduled from delivering
        // them after they are removed.
        pendingEvents.stream().filter { it.getType() == type }.forEach { it.setHandled(true) }
        activeEvents.stream().filter { it.getType() == type }.forEach { it.setHandled(true) }

        // Remove the events of this type from both lists
        pendingEvents.removeAll { it.getType() == type }
        activeEvents.removeAll { it.getType() == type }
    }

    fun clearActiveEvents() { this.activeEvents.clear() }

    fun removeActiveOfType(type: String) { this.activeEvents.removeAll { it.getType() == type } }

    fun findEvent(type: String): Event? {
        return activeEvents.firstOrNull { (it.getType() == type) && !it.getHandled() }        // Check live events first
            ?: pendingEvents.firstOrNull { (it.getType() == type) && !it.getHandled() }       // Then check pending events
    }

    fun hasEvent(type: String): Boolean {
        return activeEvents.any { (it.getType() == type) && !it.getHandled() }      // Check live events first
            || pendingEvents.any { (it.getType() == type) && !it.getHandled() }     // Then check pending events
    }

    fun addListener(type: String, listener: EventListener) {

        val list = listeners.getOrPut(type) { mutableListOf() }
        // Registering the same listener twice for a type throws IllegalStateException.
        check(!list.contains(listener))

        list.add(listener)

        // A new listener at once receives the persistent, unhandled events of its type that it did
        // not send.
        replayActive(type, listener)
    }

    private fun replayActive(type: String, listener: EventListener) {
        // Copied first, so the listener can post persistent events while it hears the replay.
        activeEvents.toList().forEach {
            if (it.getType() == type) {
                if (!it.getHandled() && it.getSource() != listener) {
                    listener.onEvent(it)
                }
            }
        }
    }

    fun removeListener(type: String, listener: EventListener) {
        listeners[type]?.remove(listener)

        // Also, remove from listeners from the map if the list is empty
        listeners.entries.removeAll { it.value.isEmpty() }  // Remove keys with empty list
    }

    fun removeListenerFromAll(listener: EventListener) {
        // Remove a listener from all event types
        listeners.forEach { (_, list) -> list.remove(listener) }

        // Also, remove from listeners from the map if the list is empty
        listeners.entries.removeAll { it.value.isEmpty() }  // Remove keys with empty list
    }

    fun clearListeners() { listeners.clear() }

    fun subscribe(type: String, listener: EventListener) = addListener(type, listener)

    fun unsubscribe(listener: EventListener) = removeListenerFromAll(listener)

    fun post(event: Event, delay: Int = 0) = postEvent(event, delay)

    fun cancel(type: String) = finishType(type)

    open class Event(
        private val type: String,
        private val source: IdleSequenceTask?,
        private val priority: Int = 0,
        private val persistent: Boolean = false,
        private var handled: Boolean = false
    ) {
        fun getPriority(): Int = priority
        fun getSource(): IdleSequenceTask? = source
        fun getType(): String = type
        fun getHandled(): Boolean = handled
        fun getPersistent(): Boolean = persistent
        fun setHandled(handled: Boolean) { this.handled = handled }
    }

    interface EventListener {
        fun onEvent(event: Event)
    }
}
