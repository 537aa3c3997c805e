package cat

import actors.Human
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
 * A script of the cat. A waiting one idles until it is released.
 */
open class ScriptCat(cat: Human, private val waiting: Boolean = false, id: String = "cat") : IdleSequenceTask(id, cat) {
    fun isWaiting() = waiting
    fun release() = finish()

    override fun doNextStep() = play(listOf("idle/sit", "idle/lick", "idle/look_around").random())
}

/** The cat playing with grandma: the play duet plans it; alone, it waits 20 s for her. */
class PlayScene(cat: Cat) : ScriptCat(cat, id = "cat_play") {
    val playPartner get() = actor.life.grandma

    fun setPose(pose: Pose) = (actor as Cat).setPose(pose)

    override fun doNextStep() = if (time > 20f) finish() else delay(500)
}
