package skeleton

import actors.Human
import landscape.LandscapeView
import village.IdleSequenceTask

/** A small actor whose skeleton is given by its user. */
class SkeletonActor(view: LandscapeView) : Human(view)

/** Plays the actor's idle clips, one after another, for as long as it lives. */
class ActorScript(actor: SkeletonActor) : IdleSequenceTask("actor", actor) {
    override fun doNextStep() = play(listOf("idle", "idle2", "walk").random())
}
