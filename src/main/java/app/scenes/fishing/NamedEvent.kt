package app.scenes.fishing

import app.dog.events.EventBus

/** A persistent event of the scene's state, such as "fishing". */
class NamedEvent(type: String) : EventBus.Event(type, null, 0, true)
