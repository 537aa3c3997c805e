package village

import actors.Human

/**
 * A script of the village's life, known by its id.
 */
open class VillageScript(id: String, actor: Human) : IdleSequenceTask(id, actor) {
    /** Seconds it has run. */
    fun getDuration() = time
}
