/*
 * Exercises the event bus. Immediate posts reach the listeners of their type but not the event's
 * source. Persistent events are kept and replayed to listeners added later, delayed posts wait
 * until the ticker passes their time, and finishType cancels them. Listeners must be unique per
 * type and can be dropped from all types at once. The Listener script records each event type it
 * hears and can react by running a callback.
 */
package events

import actors.Human
import app.dog.events.BenchNames
import app.dog.events.EventBus
import app.dog.events.EventBus.Event
import landscape.LandscapeContext
import landscape.LandscapeView
import timer.Ticker
import village.HumanType
import village.IdleSequenceTask
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EventBusTest {
    /**
     * Delayed posts are delivered only as this ticker advances, as the delayed-post test shows.
     */
    private val ticker = Ticker()
    private val bus = EventBus()

    /** A script that records what it hears. */
    private class Listener(val answer: (Event) -> Unit = {}) : IdleSequenceTask("listener", Human(LandscapeView(LandscapeContext("summer", 12)))), EventBus.EventListener {
        val heard = ArrayList<String>()

        override fun onEvent(event: Event) {
            heard.add(event.getType())
            answer(event)
        }
    }

    @Test
    fun anImmediatePostReachesTheTypesListenersButNotItsSource() {
        val source = Listener()
        val other = Listener()
        bus.addListener("a", source)
        bus.addListener("a", other)
        bus.addListener("b", other)
        // The source is registered for "a" yet hears nothing. The other listener hears "a" once,
        // although it also listens on "b", and the event is not kept afterwards.
        bus.postEvent(Event("a", source))
        assertEquals(listOf<String>(), source.heard)
        assertEquals(listOf("a"), other.heard)
        assertFalse(bus.hasEvent("a"))
    }

    @Test
    fun aPersistentEventIsKeptAndReplayedToALaterListener() {
        // Going by the assertions, the fourth argument marks the event as persistent: it stays on
        // the bus and is replayed at once to the listener added next.
        bus.postEvent(Event("fishing", null, 0, true))
        val late = Listener()
        bus.addListener("fishing", late)
        assertEquals(listOf("fishing"), late.heard)
        assertTrue(bus.hasEvent("fishing"))
        // This listener answers the replay by posting a second persistent event, which must land
        // on the bus even though it is posted during delivery.
        bus.addListener("fishing", Listener { bus.postEvent(Event("fishing_sleep", null, 0, true)) })
        assertTrue(bus.hasEvent("fishing_sleep"))
        bus.removeActiveOfType("fishing")
        assertFalse(bus.hasEvent("fishing"))
    }

    @Test
    fun aDelayedPostIsPendingUntilItsTimeAndFinishTypeStopsIt() {
        val listener = Listener()
        bus.addListener("late", listener)
        val event = Event("late", null)
        // Posted with a delay of 100, the event stays findable as the same instance. It is not
        // delivered after 80 ticks, but is delivered and removed by 120.
        bus.postEvent(event, 100)
        assertSame(event, bus.findEvent("late"))
        ticker.advance(80)
        assertEquals(listOf<String>(), listener.heard)
        ticker.advance(40)
        assertEquals(listOf("late"), listener.heard)
        assertNull(bus.findEvent("late"))

        bus.postEvent(Event("late", null), 100)
        // finishType drops the pending post, so after 200 more ticks the listener still holds only
        // its first entry.
        bus.finishType("late")
        assertFalse(bus.hasEvent("late"))
        ticker.advance(200)
        assertEquals(listOf("late"), listener.heard)
    }

    @Test
    fun listenersAreUniquePerTypeAndCanBeRemovedFromAllTypes() {
        val listener = Listener()
        bus.addListener("a", listener)
        // Adding the same listener twice for one type throws IllegalStateException, while adding
        // it for another type is allowed.
        assertFailsWith<IllegalStateException> { bus.addListener("a", listener) }
        bus.addListener("b", listener)
        bus.removeListenerFromAll(listener)
        bus.postEvent(Event("a", null))
        // The persistent "b" event is still kept with no listener left to hear it, until
        // clearActiveEvents drops it.
        bus.postEvent(Event("b", null, 0, true))
        assertEquals(listOf<String>(), listener.heard)
        bus.clearActiveEvents()
        assertFalse(bus.hasEvent("b"))
    }

    @Test
    fun eachPersonHasABench() {
        // HumanType entries map in order to grandpa's bench, then grandma's.
        assertEquals(listOf("grandpa_bench", "grandma_bench"), HumanType.entries.map { BenchNames.benchFor(it) })
    }
}
