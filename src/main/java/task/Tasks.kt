package task

import action.Action
import action.Walk
import actors.Human
import geom.WorldPosition
import village.IdleSequenceTask

/** Ends the owner's part in its duet; the script goes on. */
class FinishTask : Action() {
    override fun start() {
        owner().duet?.sideDone(owner())
        done()
    }
}

/** Drops the actor's clips between two animations; the steps after it still run. */
class ClearTask : Action() {
    override fun start() {
        owner().animator.reset()
        done()
    }
}

/** Puts [item] into the actor's hand. */
class ItemTask(private val item: String) : Action() {
    override fun start() {
        owner().actor.spine.setAttachment("item", item)
        done()
    }
}

/** Walks to the house door and goes in; when not [active] the actor goes in from where it is. */
class ReturnHomeBehavior : Walk(Human.HOUSE_SPOT) {
    var active = true

    init { setHideOnArrival(true) }

    override fun start() {
        if (active) return super.start()
        owner().actor.setVisible(false)
        done()
    }
}

/** Waits until [task] has ended. */
class WaitFor(private val task: IdleSequenceTask) : Action() {
    override fun update(deltaTime: Float) {
        if (task.isDone) done()
    }
}

/**
 * A task with a fixed list of steps, defined when it starts.
 */
abstract class ActorTask(name: String, actor: Human) : IdleSequenceTask(name, actor) {
    abstract fun defineSteps()

    override fun doStart() = defineSteps()

    companion object {
        /** Turns to face [direction]. */
        fun Step(direction: Int): Action = pose.Facing.Turn(direction)

        /** Walks to map point [point]. */
        fun MoveAction(point: Int): Action = Walk(point)
    }
}

/**
 * What a scene's actor attends to, and the props it carries.
 */
class TaskActor(private val actor: Human) {
    enum class Type { TARGET, RANDOM }

    var type = Type.RANDOM
        private set
    var target: Human? = null
        private set
    private var attachmentsEnabled = false
    private val attached = LinkedHashMap<String, WorldPosition>()

    fun setMode(type: Type, target: Human? = null) {
        this.type = type
        this.target = target
        if (target != null) actor.direction = if (target.worldX < actor.worldX) 1 else 2
    }

    /** Busy while it carries a prop. */
    fun isBusy() = attached.isNotEmpty()

    fun setAttachmentsEnabled(value: Boolean) { attachmentsEnabled = value }

    /** Carries the prop [name] at [offset] from the body, if carrying is enabled. */
    fun attach(track: Int, slot: Int, name: String, bone: String?, x: Float, scaleX: Float, offset: WorldPosition, pivot: WorldPosition, alpha: Float, rotation: Float) {
        if (attachmentsEnabled) attached[name] = offset
    }

    fun detach(name: String) { attached.remove(name) }

    fun isAttached(name: String) = name in attached
}
