package task

import action.Action
import action.Walk
import actors.Human
import cat.ScriptCat
import geom.WorldPosition
import man.Man
import village.IdleSequenceTask
import village.VillageActorBehavior
import village.VillageScript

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

/**
 * Walks to the house door and goes in, which ends the script; when not [active] the actor goes in
 * from where it is.
 */
class ReturnHomeBehavior : Walk(Human.HOUSE_SPOT) {
    var active = true

    override fun start() = if (active) super.start() else arrive(owner().actor)

    override fun arrive(actor: Human) {
        if (actor is Man) actor.hideInHome() else actor.setVisible(false)
        super.arrive(actor)
        owner().finish()
    }
}

/** Waits until [condition] holds. */
class WaitUntil(private val condition: () -> Boolean) : Action() {
    override fun update(deltaTime: Float) = updateUntil(deltaTime, condition)
}

/**
 * A task with a fixed list of steps, defined when it starts, in the mode its starter gives.
 */
abstract class ActorTask(name: String, actor: Human) : VillageScript(name, actor) {
    private var mode = 0

    fun setMode(value: Int) { mode = value }
    fun getMode() = mode

    abstract fun defineSteps()

    override fun doStart() = defineSteps()

    companion object {
        /** Turns to face [direction]. */
        fun Step(direction: Int): Action = pose.Facing.Turn(direction)

        /** Walks to map point [point]. */
        fun MoveAction(point: Int): Action = Walk(point)
    }
}

/** Plays the actor's idle clips as the cat's waiting script, until it is released. */
class ActorIdleTask(actor: Human) : ScriptCat(actor, waiting = true, id = "idle") {
    override fun doStart() = actor.setVisible(true)

    override fun doNextStep() = play(listOf("idle", "idle/sit", "idle/look_around").random())
}

/** Walks up to the nearest other actor of the village and looks at it. */
class WalkToActorTask(actor: Human) : ScriptCat(actor, id = "walk_to_actor") {
    override fun doStart() {
        actor.setVisible(true)
        val target = actor.life.cast().filter { it !== actor && it.isVisible }
            .minByOrNull { it.getWorldPositionXZ().subtract(actor.getWorldPositionXZ()).length() } ?: return
        add(Walk(target.getWorldPositionXZ().add(WorldPosition(if (target.worldX < actor.worldX) 60f else -60f, 0f))))
        add(pose.Facing.Turn(if (target.worldX < actor.worldX) 1 else 2))
        play("idle/look_around")
    }
}

/**
 * Runs the task that [behavior] gives [actor], if the behavior is available; a looping behavior
 * runs it again, up to its maximum count.
 */
class ActorTaskSequence(private val actor: Human, private val behavior: VillageActorBehavior) : Action() {
    private var task: IdleSequenceTask? = null
    private var count = 0

    override fun start() = next()

    override fun update(deltaTime: Float) {
        val task = task ?: return
        task.tick(deltaTime)
        if (task.isDone) next()
    }

    private fun next() {
        if (count > 0 && !behavior.isLoop || count >= behavior.maxCount || !behavior.isAvailable()) return done()
        count++
        task = behavior.getTaskFor(actor).also { it.begin(owner()) }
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
        follow()
    }

    fun detach(name: String) {
        attached.remove(name)
        prop(name)?.setVisible(false)
    }

    /** Shows the carried props, loaded into the village scene under their names, at their offsets from the body. */
    fun follow() = attached.forEach { (name, offset) ->
        prop(name)?.apply {
            setVisible(true)
            setWorldPositionXY(actor.getWorldPositionXY().add(offset))
            worldZ = actor.worldZ
        }
    }

    private fun prop(name: String) = actor.life.scene.getChildren().lastOrNull { it.name == name } as? Human

    fun isAttached(name: String) = name in attached
}
