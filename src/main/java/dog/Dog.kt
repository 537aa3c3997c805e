package dog

import action.Action
import actors.Human
import landscape.LandscapeView
import pose.Pose
import world.Surface

/**
 * The village dog: its pose, the surface it walks on, and the stick it may hold while fetching.
 */
open class Dog(view: LandscapeView) : Human(view) {
    private var pose = Pose.STAND
    private var surface = Surface.Kind.GROUND
    private var fetching = false
    private var stickHold = 0f
    /** The dog's display content, which fades in and out. */
    val content get() = getSpineObject()

    init {
        setName("dog")
        setSkeletonFiles(arrayOf("dog.skel"))
        setWalkSpeed(60f)
    }

    fun getPose() = pose
    fun setPose(value: Pose) { pose = value }
    fun createPoseScript(target: Pose): Action = DogChangePose(target)
    fun getScript() = currentScript
    fun setSurface(kind: Surface.Kind) { surface = kind }
    fun isFetching() = fetching
    fun setFetching(value: Boolean) { fetching = value }
    fun stickHold() = stickHold

    /** How far the stick is in the mouth, 0 to 1. */
    fun setStickHold(value: Float) { stickHold = value.coerceIn(0f, 1f) }

    fun doWhenLoaded(callback: (Human) -> Unit) = whenLoaded(callback)

    /** Plays the fetch game, with the start flags of the scene that plays it with him. */
    fun startFetch() {
        val fetch = DogFetch(this)
        life.landscape.scriptRunner().script?.let { if (it.hasFlag(1)) fetch.setFlag(1) }
        runScript(fetch)
    }

    fun canBePetted() = isVisible
}
