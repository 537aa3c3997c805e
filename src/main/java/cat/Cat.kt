package cat

import actors.Human
import app.npc.grandma.GrandmaPlayCat
import direction.DirectionUtil
import landscape.LandscapeView
import pose.Pose
import village.IdleSequenceTask

/**
 * The cat. While idle it waits to be released; then it plays with grandma if she has opened her
 * activity with it, and otherwise idles again.
 */
class Cat(view: LandscapeView) : Human(view) {
    private var pose = Pose.STAND

    init {
        setName("cat")
        setSkeletonFiles(arrayOf("cat.skel"))
        setWalkSpeed(45f)
    }

    fun getWaitingScript() = (currentScript as? ScriptCat)?.takeIf { it.isWaiting() && it.isRunning }
    fun setPose(value: Pose) { pose = value }
    fun getPose() = pose

    override fun doScriptFinish(script: IdleSequenceTask) {
        if (script.isCancelled || isDisposed) return
        runScript(if (isActivityOpen(PLAY_ACTIVITY) && script !is PlayScene) PlayScene(this) else ScriptCat(this, waiting = true))
    }

    companion object {
        const val PLAY_ACTIVITY = "play_cat_grandma"
    }
}

/**
 * A script of the cat; every script the cat runs is one. A waiting one idles until it is released;
 * another ends when its steps are done.
 */
open class ScriptCat(cat: Human, private val waiting: Boolean = false, id: String = "cat") : IdleSequenceTask(id, cat) {
    fun isWaiting() = waiting
    fun release() = finish()

    override fun doNextStep() = if (waiting) play(listOf("idle/sit", "idle/lick", "idle/look_around").random()) else super.doNextStep()
}

/**
 * The cat playing with grandma: it shows itself where she plays with it, facing her; the play duet
 * plans it; alone, it waits 20 s for her.
 */
class PlayScene(cat: Cat) : ScriptCat(cat, id = "cat_play") {
    val playPartner get() = actor.life.grandma

    fun setPose(pose: Pose) = (actor as Cat).setPose(pose)

    override fun doStart() {
        actor.setWorldPositionXZ(spots().spot(GrandmaPlayCat.spotIndex).getPosition().offsetBy((playPartner.currentScript as GrandmaPlayCat).targetOffset))
        actor.direction = DirectionUtil.opposite(playPartner.direction)
        actor.setVisible(true)
    }

    override fun doNextStep() = if (time > 20f) finish() else delay(500)
}
