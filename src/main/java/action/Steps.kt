package action

import actors.Human
import geom.WorldPosition
import task.ActorTaskResult
import kotlin.math.hypot

/** Plays [animName] once on [track]; done when the clip ends. Finished clips keep their last frame, so [hold] needs nothing more. */
open class Animate(val animName: String, private val hold: Boolean = false, private val track: Int = 0) : Action() {
    override fun onStart() { owner().animator.setAnimation(track, animName, false) }
    override fun update(deltaTime: Float) = whenTrackEnds(track, deltaTime) {}
}

/** Runs [block] once when reached. */
class Callback(private val block: (ActorTaskResult) -> Unit) : Action() {
    override fun start() {
        block(ActorTaskResult())
        done()
    }
}

/** Waits [ms] milliseconds ([duration] seconds); without a time it waits until its script ends. */
class Pause(ms: Int = -1) : Action() {
    var duration = ms / 1000f
    private var waited = 0f

    override fun update(deltaTime: Float) {
        waited += deltaTime
        if (duration >= 0f && waited >= duration) done()
    }
}

/** Waits [seconds] seconds. */
fun Wait(seconds: Int) = Pause(seconds * 1000)

/** Sets the gait of the following walks: "walk" or "run". */
class SetGait(private val gait: String) : Action() {
    constructor(running: Boolean) : this(if (running) "run" else "walk")

    override fun start() {
        owner().actor.setGait(gait)
        done()
    }
}

class SetLookBack(private val value: Boolean) : Action() {
    override fun start() {
        owner().actor.lookBack = value
        done()
    }
}

class SetMirrored(private val value: Boolean) : Action() {
    override fun start() {
        owner().actor.setFlipX(value)
        done()
    }
}

/** Turns the actor to face the other way. */
class TurnAround(private val animated: Boolean = true) : Action() {
    override fun start() {
        val actor = owner().actor
        actor.direction = if (actor.direction == 1) 2 else 1
        done()
    }
}

/** Stops the actor where it stands. */
class HoldAction : Action() {
    override fun start() {
        owner().actor.stopMoving()
        done()
    }
}

/** Plays the base idle animation for a while, where the script allows the base animation to change. */
class IdleBehavior(private val seconds: Float = 2f) : Action() {
    private var waited = 0f

    override fun start() {
        val current = owner().actor.tracks()[0]?.animationName
        if (current == null || owner().isBaseAnimAllowed(current)) owner().animator.setAnimation(0, "idle", true)
    }

    override fun update(deltaTime: Float) {
        waited += deltaTime
        if (waited >= seconds) done()
    }
}

/** Ends its script: the scene is over and the actor goes back to its own life. */
class FinishScript : Action() {
    override fun start() {
        done()
        owner().finish()
    }
}

/** Hides the actor and ends its script. */
class Disappear : Action() {
    override fun start() {
        owner().actor.setVisible(false)
        done()
        owner().finish()
    }
}

/**
 * Walks to a map spot plus an offset, or to an absolute position, at the actor's speed; done on
 * arrival. Direction follows the walk, unless an end direction is set.
 */
open class Walk(private val point: Int, private var offset: WorldPosition = WorldPosition(0f, 0f)) : Action() {
    enum class Mode { MOVE, MOVE_OFFSET }

    constructor(point: Int, mode: Mode) : this(point)
    constructor(target: WorldPosition) : this(-1, target)
    constructor(point: Int, offset: WorldPosition, exactStop: Boolean) : this(point, offset) { this.exactStop = exactStop }

    var fast = false
    var silent = false
    private var exactStop = true
    private var stopOnArrival = false
    private var hideOnArrival = false
    private var ignoreObstacles = true
    private var endDirection = 0
    private lateinit var target: WorldPosition

    fun setTarget(position: WorldPosition) { offset = position }
    fun setOffset(position: WorldPosition) { offset = position }
    fun setExactStop(value: Boolean) { exactStop = value }
    fun setExactPosition(value: Boolean) { exactStop = value }
    fun setStopOnArrival(value: Boolean) { stopOnArrival = value }
    fun setHideOnArrival(value: Boolean) { hideOnArrival = value }
    /** There are no obstacles on the village map, so walks always go straight. */
    fun setIgnoreObstacles(value: Boolean) { ignoreObstacles = value }
    fun setEndDirection(direction: Int) { endDirection = direction }

    override fun start() {
        val actor = owner().actor
        target = if (point < 0) offset else owner().poses.spot(point).position.add(offset)
        if (fast) actor.setGait("run")
        actor.animator.setAnimation(0, actor.getWalkAnimation(), true)
    }

    override fun update(deltaTime: Float) {
        val actor = owner().actor
        val dx = target.coords()[0] - actor.worldX
        val dz = target.coords()[1] - actor.worldZ
        val distance = hypot(dx, dz)
        val step = actor.speed() * deltaTime
        if (dx != 0f) actor.direction = if (dx < 0) 1 else 2
        if (distance > step) {
            actor.worldX += dx / distance * step
            actor.worldZ += dz / distance * step
            return
        }
        actor.setWorldPositionXZ(target)
        arrive(actor)
    }

    protected open fun arrive(actor: Human) {
        if (endDirection != 0) actor.direction = endDirection
        if (hideOnArrival) actor.setVisible(false)
        if (stopOnArrival) actor.animator.setAnimation(0, "idle", true)
        if (fast) actor.setGait("walk")
        done()
    }
}

/** Walks off to the yard (spot 0) and ends the scene. */
class LeaveAction : Walk(0) {
    override fun arrive(actor: Human) {
        super.arrive(actor)
        owner().finish()
    }
}

/**
 * Hands its script to the duet of the activity the actor is in ([target], or the one the activity
 * gets), as one of its sides; done once joined, or once the activity is closed.
 */
class FollowActivity(private val target: app.village.pattycake.DuetBase?) : Action() {
    override fun update(deltaTime: Float) {
        val owner = owner()
        val activity = owner.actor.getActivity()
        val duet = target ?: owner.actor.life.activityDuet(activity)
        duet?.join(owner)
        if (duet != null || activity == null || !owner.actor.life.isActivityOpen(activity)) done()
    }
}
