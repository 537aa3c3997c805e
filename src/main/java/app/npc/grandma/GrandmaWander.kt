/*
 * Walks grandma to spot 8 and then to random spots from a fixed list. Once elapsed time passes 60,
 * she walks to spot 2, idles and leaves.
 */
package app.npc.grandma

import action.Disappear
import action.IdleBehavior
import action.Walk as WalkToSpot
import actors.Human
import kotlin.random.Random

class GrandmaWander(actor: Human) : GrandmaScript("grandma_wander", actor) {
    private val wanderSpots = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun doStart() {
        if (isStartStage(1)) {
            applyStartState()
        } else {
            enterFrom(1)
        }
        queue(WalkToSpot(8))
        // The parent's start runs only after the walk to spot 8 is queued.
        super.doStart()
    }

    override fun doNextStep() {
        if (elapsedTime() > 60f) {
            queue(WalkToSpot(2))
            queue(IdleBehavior())
            queue(createLeaveScript())
            queue(Disappear())
            return
        }
        queue(WalkToSpot(wanderSpots.random(Random)))
    }
}
