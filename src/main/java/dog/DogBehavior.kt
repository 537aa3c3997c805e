package dog

import action.Action
import action.Animate
import action.Callback
import action.HoldAction
import actors.Human
import location.Location
import pose.Facing
import pose.Pose
import village.IdleSequenceTask

/**
 * A script of the dog. It starts with doInit and doStart, runs its queued actions, and calls doIdle
 * whenever the queue is empty; finish runs doFinish, then doDispose.
 */
abstract class DogBehavior(actor: Human) : IdleSequenceTask("dog", actor) {
    private var mode = 0
    private var exclusive = false
    private var interactive = true
    val body get() = actor

    fun dog() = actor as Dog
    fun road() = poses.road()
    fun setMode(value: Int) { mode = value }
    fun setExclusive(value: Boolean) { exclusive = value }
    fun isInteractive() = interactive
    fun makeVisible() = actor.setVisible(true)
    fun physics() = actor.physics
    fun facing() = actor.direction
    fun setFacing(direction: Int) { actor.direction = direction }
    fun getLocationType() = if (actor.isVisible) Location.LocationType.ROAD else Location.LocationType.HOUSE
    fun getCurrentTask() = actor.currentTask()

    /** Brings the dog to [lying] on its paws, or to sitting. */
    fun Posture(lying: Boolean): Action = DogChangePose(if (lying) Pose.LIE_ON_PAWS else Pose.SIT)

    /** Plays [count] sit animations in a row. */
    fun CountedScript(count: Int): Action = Callback { repeat(count) { taskQueue().addFirst(Animate(sitAnims().random())) } }

    class SetInteractive(private val value: Boolean) : Action() {
        override fun start() {
            (owner() as DogBehavior).interactive = value
            done()
        }
    }

    companion object {
        fun lieAnims() = listOf("lie/idle", "lie/yawn", "lie/look_around", "lie/scratch")
        fun sitAnims() = listOf("sit/idle", "sit/look_around", "sit/yawn", "sit/wag")
        fun StandUp(): Action = DogChangePose(Pose.STAND)
        fun StopMoving(): Action = HoldAction()
        fun Face(direction: Int): Action = Facing.Turn(direction)
        fun Pet(): Action = Animate("sit/petting")
    }
}
