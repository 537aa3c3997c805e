package app.npc.grandma

import action.Action
import action.Disappear
import action.Pause
import actors.Human
import app.village.pattycake.DuetBase
import task.ActorTaskResult
import task.ReturnHomeBehavior
import task.WaitUntil
import village.IdleSequenceTask

/**
 * A script of grandma: she enters from a spot, takes part in activities, and leaves through the
 * house door. Unless it is immediate, she pauses a second before her first step.
 */
abstract class GrandmaScript(name: String, actor: Human) : IdleSequenceTask(name, actor) {
    private var immediate = false
    private var timeoutMs = -1L
    val catSession get() = getVillage().getCat()

    fun setImmediate(value: Boolean) { immediate = value }
    /** Ends the script after [ms] at the latest, with her back in the house. */
    fun setTimeoutMs(ms: Long) { timeoutMs = ms }
    fun finishWhenDone() = add(Disappear())
    fun getPerson() = actor
    fun getVillage() = actor.life
    fun setDirection(direction: Int) { actor.direction = direction }

    /** She appears at spot [entrance]. */
    fun enterFrom(entrance: Int) {
        actor.setWorldPositionXZ(spots().spot(entrance).position)
        actor.setVisible(true)
    }

    /** She is there at once, in her plain pose. */
    fun applyStartState() {
        actor.setVisible(true)
        actor.resetPose()
    }

    fun createLeaveScript(): Action = ReturnHomeBehavior()

    /** The duet of the activity she is in, once one runs it. */
    fun activityTarget() = getVillage().activityDuet(actor.getActivity())

    fun waitFor(result: ActorTaskResult) {
        if (result is ActorTaskResult.Completion) add(WaitUntil { result.task.isDone })
    }

    /** Runs [duet] for the activity she is in. */
    fun switchTo(duet: DuetBase) {
        duet.bindActivity(actor.getActivity())
        duet.begin()
    }

    override fun onStart() {
        if (!immediate) add(Pause(1000))
        super.onStart()
    }

    override fun tick(deltaTime: Float) {
        super.tick(deltaTime)
        if (timeoutMs >= 0 && time * 1000 >= timeoutMs) {
            hide()
            finish()
        }
    }
}
