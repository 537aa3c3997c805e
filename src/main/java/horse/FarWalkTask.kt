package horse

import action.Walk
import task.ActorTask

/** The horse walks [legs] legs along the far field's row of spots (36 to 41), in its walk mode. */
class FarWalkTask(horse: GreyHorse, private val legs: Int) : ActorTask("far_walk", horse) {
    private var walkMode = "walk"

    fun setWalkMode(value: String) { walkMode = value }

    override fun defineSteps() {
        actor.setVisible(true)
        actor.setWalkAnimation(walkMode)
        repeat(legs) { add(Walk(36 + it % 6)) }
    }
}
