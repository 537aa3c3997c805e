/*
 * Runs grandma's part of the snowball activity at spot 1. Starting at stage 1 puts her at the spot
 * plus the (83, 50) offset, facing endDirection, then enters the activity and follows its target.
 * Otherwise she requests the activity, walks exactly there and marks herself ready. Each step
 * checks grandpa: without the snowball activity she walks to spot 2, idles and leaves, and while
 * it is his current activity she keeps following.
 */
package app.npc.grandma

import action.Disappear
import action.FollowActivity
import action.Walk as GoToSpot
import action.IdleBehavior
import action.Walk as WalkToSpot
import geom.WorldPosition
import actors.Human
import task.ActorTaskResult

class GrandmaSnowball(actor: Human) : GrandmaScript("grandma_snowball", actor) {

    private val spotIndex: Int = 1
    private val snowballOffset = WorldPosition(83f, 50f)
    private val endDirection: Int = 1

    private fun beginSnowball() {
        enterFrom(2)
        val walk = WalkToSpot(spotIndex, snowballOffset)
        walk.setExactPosition(true)
        walk.setStopOnArrival(true)
        walk.setEndDirection(endDirection)
        queue(walk)
        queueCallback { onSnowballDone(it) }
    }

    private fun onSnowballDone(result: ActorTaskResult) { getPerson().markReady() }

    override fun canChangeBaseAnim(baseAnim: String): Boolean {
        // Base animations starting with play_snowballs or idle are refused, and others go to the
        // parent's rule.
        if (baseAnim.startsWith("play_snowballs") || baseAnim.startsWith("idle")) return false
        return super.canChangeBaseAnim(baseAnim)
    }

    override fun doStart() {
        if (isStartStage(1)) {
            applyStartState()
            getActor().setWorldPositionXZ(spots().spot(spotIndex).getPosition().offsetBy(snowballOffset))
            setDirection(endDirection)
            getPerson().enterActivity("snowball")
            queue(FollowActivity(activityTarget()))
        } else {
            getPerson().requestActivity("snowball")
            beginSnowball()
        }
    }

    override fun doNextStep() {
        val grandpa = getVillage().getGrandpa()
        if (!grandpa.hasActivity("snowball")) {
            queue(GoToSpot(2, GoToSpot.Mode.MOVE))
            queue(IdleBehavior())
            queue(createLeaveScript())
            queue(Disappear())
        } else if (grandpa.getCurrentActivity() == "snowball") {
            queue(FollowActivity(activityTarget()))
        }
    }
}
