package characters

import action.Animate
import action.Walk
import actors.Human
import app.dog.events.EventBus
import cat.ScriptCat
import geom.WorldPosition

/**
 * A visitor of the fishing spot (spot 18): it comes over and, if grandpa is still asleep there,
 * asks him for attention; his answer makes it greet him.
 */
class Fisherman(actor: Human) : ScriptCat(actor, id = "fisherman"), EventBus.EventListener {
    var isAnswered = false
        private set

    override fun doStart() {
        actor.setVisible(true)
        eventBus.addListener("interaction_response", this)
        add(Walk(18, WorldPosition(-70f, 20f)))
        then { if (eventBus.hasEvent("fishing_sleep")) eventBus.postEvent(EventBus.Event("interaction_request", this)) }
    }

    override fun onEvent(event: EventBus.Event) {
        isAnswered = true
        add(Animate("greet"))
    }

    override fun doDispose() { eventBus.removeListenerFromAll(this) }
}
