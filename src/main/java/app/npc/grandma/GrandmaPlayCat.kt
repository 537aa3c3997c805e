/*
 * Drives grandma through a play-with-cat scene by the tree. Starting at stage 1 puts her straight
 * at the spot plus targetOffset, facing endDirection, and enters the activity. Otherwise she
 * requests the activity, walks exactly to that point and then marks herself ready. Each step first
 * checks that both she and the cat still hold the activity, and if not she walks to spot 2, idles
 * and leaves. Otherwise she follows the activity target, waits on the cat's waiting script, or
 * hands off to the cat's play scene.
 */
package app.npc.grandma

import action.Disappear
import action.FollowActivity
import action.IdleBehavior
import action.Walk as WalkToSpot
import app.village.pattycake.DuetBase
import app.village.pattycake.PlayWithCatBehavior
import cat.Cat
import cat.PlayScene
import cat.ScriptCat
import geom.WorldPosition
import actors.Human
import landmark.Landmark
import task.ActorTaskResult

class GrandmaPlayCat(actor: Human) : GrandmaScript("grandma_play_cat", actor) {

    private val treeSprite = landmarks().find(Landmark.Kind.TREE)
    /**
     * The offset's second part is the tree's base Z minus the spot's second coordinate, plus 1.
     * With base Z 40 and coordinate 30 it is 11. It is computed at construction, so the landmarks
     * and spots must already exist then.
     */
    val targetOffset = WorldPosition(0f, treeSprite.getBaseZ() - spots().spot(spotIndex).getPosition().toArray()[1] + 1.0f)
    private val endDirection: Int = 1

    private fun beginPlayCat() {
        enterFrom(2)
        val walk = WalkToSpot(spotIndex, targetOffset)
        walk.setExactPosition(true)
        walk.setStopOnArrival(true)
        queue(walk)
        queueCallback { onPlayCatDone(it) }
    }

    private fun onPlayCatDone(result: ActorTaskResult) { getActor().markReady() }

    private fun attachCatScript(result: ActorTaskResult) {
        // Every script of the cat is a ScriptCat: she releases any but its play scene, which then starts.
        val catScript: ScriptCat = getCatScript().currentScript as ScriptCat
        if (catScript !is PlayScene) return catScript.release()
        switchTo(PlayWithCatBehavior(this, catScript, DuetBase.Side.BOTH))
    }

    override fun canChangeBaseAnim(baseAnim: String): Boolean {
        // Any base animation starting with play_cat is refused, and all others fall back to the
        // parent's rule.
        if (baseAnim.startsWith("play_cat")) return false
        return super.canChangeBaseAnim(baseAnim)
    }

    fun getCatScript(): Cat { return getVillage().getCat() }

    override fun doFinish() {
        getActor().leaveActivity()
    }

    override fun doStart() {
        getActor().visible = false
        if (isStartStage(1)) {
            applyStartState()
            getActor().setWorldPositionXZ(spots().spot(spotIndex).getPosition().offsetBy(targetOffset))
            setDirection(endDirection)
            getActor().enterActivity("play_cat_grandma")
        } else {
            getActor().requestActivity("play_cat_grandma")
            beginPlayCat()
        }
    }

    override fun doNextStep() {
        if (!getActor().hasActivity("play_cat_grandma") || !getCatScript().isActivityOpen("play_cat_grandma")) {
            playAnim("idle/45")
            queue(WalkToSpot(2))
            queue(IdleBehavior())
            queue(createLeaveScript())
            queue(Disappear())
            return
        }

        // While the cat runs the shared activity, or its duet still plays the cat's part, she follows its target.
        if (getCatScript().getActivityName() == "play_cat_grandma" || activityTarget() != null) {
            queue(FollowActivity(activityTarget()))
            return
        }

        val waitingScript = getCatScript().getWaitingScript()
        if (waitingScript != null) {
            waitFor(ActorTaskResult.Completion(waitingScript))
            waitingScript.release()
            return
        }

        // Only when there is no shared activity, no target and no waiting script does she try to
        // attach to the cat's play scene.
        queueCallback { attachCatScript(it) }
    }

    companion object {
        val spotIndex: Int = 0
    }
}
