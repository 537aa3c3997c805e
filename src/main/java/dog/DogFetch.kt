/*
 * Drives the dog through a fetch game: it places or walks the dog to its start spot, then reacts
 * to fetch events published on the event bus by queuing chains of actions. Most chains end in a
 * whenDone callback that sets finished. Each event that starts a chain clears finished first, so
 * outside code can poll it. The inner actions animate tracks 0 and 2 and move the fetch scene's
 * stick sprite. They share stickHeld with the catch handler, so a catch is reported once per
 * pickup. stickHold, a value from 0 to 1, records how far the stick is in the dog's mouth.
 */
package dog

import action.Action
import action.Animate
import action.Pause
import action.SetGait
import action.SetLookBack
import action.SetMirrored
import action.SetGait as SetRunning
import action.TurnAround
import action.Walk
import action.Walk as WalkTo
import character.AnimationRequest
import actors.Human
import color.createColorTransform
import app.dog.events.EventBus
import geom.MathUtil
import geom.WorldPosition
import pose.Facing
import rs.core.event.Signal
import app.scenes.fishing.DogFetchScene
import task.ActorTaskResult
import tasks.cancelAll
import timing.Cooldown
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class DogFetch(dog: Dog) : DogBehavior(dog), EventBus.EventListener {

    companion object {
        private const val EVENT_FETCH = "dog_fetch"
        private const val EVENT_FETCH_FINISH = "dog_fetch_finish"
        private const val EVENT_FETCH_SAUSAGE = "dog_fetch_sausage"
        private const val EVENT_FETCH_JUMP = "dog_fetch_jump"
        private const val EVENT_FETCH_CATCH = "dog_fetch_catch"
        private const val EVENT_FETCH_THROWOVER_START = "dog_fetch_throwover_start"
        private const val EVENT_FETCH_GO_TO_INITIAL = "dog_fetch_go_to_initial"
        private const val EVENT_FETCH_PET = "dog_fetch_pet"
        private const val PART_STICK = "stick"
        private const val SLOT_SAUSAGE = "Dog_profile-sausage_1"
    }

    /**
     * This is null whenever the running script is not a DogFetchScene. Every use below goes
     * through a null check or a safe call.
     */
    private val fetchScript: DogFetchScene?
        get() = landscape().scriptRunner().script as? DogFetchScene

    private val stickSprite: Human?
        get() = fetchScript?.getStickSprite()

    /**
     * Set when a jump or a pickup starts. It is cleared on catch and whenever any action finishes.
     * The catch branch ignores events while it is false.
     */
    private var stickHeld = false
    var finished = false
        private set
    /**
     * Dispatched once for each accepted catch.
     */
    val eventSignal = Signal()
    /**
     * Only read through isReady in the go-to-initial branch, which chooses between two ways of
     * reaching the start spot.
     */
    private val fetchCooldown = Cooldown(1)
    private var sausageVisible = true

    /**
     * Clears the held flag so that a pickup cannot be reported as a catch after its action has
     * ended.
     */
    override fun onActionFinished(action: Action) {
        stickHeld = false
        super.onActionFinished(action)
    }

    /**
     * Removes the stick from the dog's body. It tells the scene the game ended only while the dog
     * is still flagged as fetching.
     */
    override fun doFinish() {
        actor().removeAttachment(PART_STICK, "Stick-stick")
        val fetchScript = this.fetchScript
        if (dog().isFetching() && fetchScript != null) {
            fetchScript.setGameEnded(true)
        }
    }

    override fun doDispose() {
        eventBus().unsubscribe(this)
    }

    /**
     * Each event type queues its own chain. Chains that set finished to false first get it back to
     * true from their whenDone callback. The catch, finish and pet branches leave finished alone.
     */
    override fun onEvent(event: EventBus.Event) {
        val type = event.getType()
        if (type == EVENT_FETCH_SAUSAGE) {
            finished = false
            addAction(Pause(1000))
            addAction(SetRunning(true))
            addAction(SetGait("walk"))
            // Goes to the scene's sausage x at z 27 before the eat animation starts.
            addAction(WalkTo(1, WorldPosition(DogFetchScene.sausageX(), 27.0f)))
            addAction(EatSausageAction())
            whenDone { finishSausage(it) }
        } else if (type == EVENT_FETCH_JUMP) {
            finished = false
            addAction(Pause(1500))
            addAction(JumpAction())
            addAction(SetRunning(true))
            addAction(WalkTo(1, WorldPosition(-90, 27)))
            addAction(SetRunning(false))
            addAction(SetLookBack(false))
            addAction(PutStickAction())
            whenDone { finishJump(it) }
        } else if (type == EVENT_FETCH_CATCH) {
            // Both JumpAction and TakeStickAction can raise a catch more than once during a single
            // pickup. This gate together with the reset below lets only the first one through.
            if (!stickHeld) return
            eventSignal.dispatch()
            stickHeld = false
            // A value of 1 marks the stick as fully in the mouth.
            dog().setStickHold(1.0f)
        } else if (type == EVENT_FETCH_THROWOVER_START) {
            finished = false
            addAction(Pause(750))
            addAction(DogBehavior.SetInteractive(false))
            addAction(DogBehavior.StandUp())
            addAction(DogBehavior.StopMoving())
            addAction(DogBehavior.Face(0))
            val walkToSpot23 = Walk(23, Walk.Mode.MOVE_OFFSET)
            walkToSpot23.setTarget(WorldPosition(0.0f, 30.0f))
            addAction(walkToSpot23)
            addAction(TurnAround())
            val walkToStick = Walk(5, Walk.Mode.MOVE_OFFSET)
            // The event's priority, negated, is used as the x of the target passed to this walk,
            // just before the stick is picked up.
            walkToStick.setTarget(WorldPosition(-event.getPriority(), 30))
            addAction(walkToStick)
            addAction(TakeStickAction())
            addAction(DogBehavior.SetInteractive(true))
            addAction(DogBehavior.Face(1))
            val walkBackToSpot23 = Walk(23, Walk.Mode.MOVE_OFFSET)
            walkBackToSpot23.setTarget(WorldPosition(0.0f, 30.0f))
            addAction(walkBackToSpot23)
            addAction(SetRunning(true))
            val runToSpot1 = Walk(1, Walk.Mode.MOVE_OFFSET)
            runToSpot1.setTarget(WorldPosition(-90, 27))
            addAction(runToSpot1)
            addAction(SetRunning(false))
            addAction(SetLookBack(false))
            addAction(PutStickAction())
            whenDone { finishThrowover(it) }
        } else if (type == EVENT_FETCH_GO_TO_INITIAL) {
            finished = false
            addAction(DogBehavior.SetInteractive(false))
            // When the cooldown is ready, the dog first walks to x 0, z 27 and ends mirrored.
            // Otherwise it just stands and faces 0. Both paths then share the walk-and-sit tail
            // below.
            if (fetchCooldown.isReady()) {
                val walkToSpot1 = Walk(1, Walk.Mode.MOVE_OFFSET)
                walkToSpot1.setTarget(WorldPosition(0.0f, 27.0f))
                addAction(walkToSpot1)
                addAction(DogBehavior.StandUp())
                addAction(DogBehavior.StopMoving())
                addAction(Facing.Turn(1))
                addAction(SetMirrored(true))
            } else {
                addAction(DogBehavior.StandUp())
                addAction(DogBehavior.StopMoving())
                addAction(DogBehavior.Face(0))
            }
            val walkToSpot5 = Walk(5, Walk.Mode.MOVE_OFFSET)
            walkToSpot5.setTarget(WorldPosition(0.0f, 30.0f))
            addAction(walkToSpot5)
            addAction(DogBehavior.StandUp())
            addAction(DogBehavior.StopMoving())
            addAction(Facing.Turn(2))
            addAction(TurnAround())
            val walkToSpot0 = Walk(0, Walk.Mode.MOVE_OFFSET)
            walkToSpot0.setTarget(WorldPosition(0.0f, 30.0f))
            addAction(walkToSpot0)
            addAction(Animate("sit/start", true))
            addAction(DogBehavior.SetInteractive(true))
            whenDone { finishWalk(it) }
        } else if (type == EVENT_FETCH_FINISH) {
            // The stick is detached before the fetching check, so it is removed even when fetching
            // is already off.
            actor().removeAttachment(PART_STICK, "Stick-stick")
            // Clearing fetching before finish means a repeated finish event returns here and does
            // nothing.
            if (!dog().isFetching()) return
            dog().setFetching(false)
            dog().setStickHold(0.0f)
            finish()
        } else if (type == EVENT_FETCH_PET) {
            // Interaction is switched off only for the length of the pet.
            addAction(DogBehavior.SetInteractive(false))
            addAction(DogBehavior.Pet())
            addAction(DogBehavior.SetInteractive(true))
        }
    }

    /**
     * Each subscription listed here is undone in doDispose with a single unsubscribe.
     */
    override fun doInit() {
        eventBus().subscribe(EVENT_FETCH, this)
        eventBus().subscribe(EVENT_FETCH_FINISH, this)
        eventBus().subscribe(EVENT_FETCH_SAUSAGE, this)
        eventBus().subscribe(EVENT_FETCH_JUMP, this)
        eventBus().subscribe(EVENT_FETCH_CATCH, this)
        eventBus().subscribe(EVENT_FETCH_THROWOVER_START, this)
        eventBus().subscribe(EVENT_FETCH_GO_TO_INITIAL, this)
        eventBus().subscribe(EVENT_FETCH_PET, this)
    }

    override fun doStart() {
        if (!actor().isVisible) makeVisible()
        setSausageVisible(false)
        finished = false
        // The stick's y offset is the scene's attach offset divided by body.scale. For example, an
        // offset of 10 at scale 0.5 gives 20.
        actor().addAttachment("Stick-stick", "Stick/stick", 0.0f, DogFetchScene.stickAttachOffset().coords()[1] / body.scale, -20.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, true, PART_STICK)
        dog().setStickHold(0.0f)
        setSausageVisible(false)
        dog().setFetching(true)
        // Earlier queued work is dropped so that the setup below runs first.
        taskQueue().cancelAll()
        addAction(DogBehavior.StandUp())
        // Flag bit 0: place the dog at the spot at once instead of walking there
        if ((startFlags() and 1u) != 0u) {
            // The dog is placed at anchor 0, with z taken as the anchor's second coordinate plus
            // 30. The walking branch targets the same point.
            val spot = anchors().at(0).position()
            body.worldX = spot.coords()[0]
            body.worldZ = spot.coords()[1] + 30.0f
            // Velocity is zeroed after the jump in position so that no earlier motion carries
            // over.
            val velocity = physics().velocity()
            velocity.components()[0] = 0.0f
            velocity.components()[1] = 0.0f
            velocity.components()[2] = 0.0f
            animator().reset()
            setMode(2)
        } else {
            addAction(SetMirrored(true))
            addAction(WalkTo(5, WorldPosition(0.0f, 30.0f)))
            addAction(SetGait("walk"))
            val spot = anchors().at(0).position()
            val walkTo = WalkTo(WorldPosition(spot.coords()[0], spot.coords()[1] + 30.0f))
            // An exact stop makes the walk end on the spot rather than near it.
            walkTo.setExactStop(true)
            addAction(walkTo)
        }
        addAction(Animate("sit/start", true))
        // The fetch only counts as ready one second after the dog sits.
        addWait(1000L)
        whenDone { finishWalk(it) }
    }

    override fun doIdle() {
    }

    /**
     * Shows or hides the sausage held in the dog's slot by passing 1 or 0 to createColorTransform.
     * The slot itself stays in place.
     */
    private fun setSausageVisible(visible: Boolean) {
        sausageVisible = visible
        spineObject().setSlotColorTransform(SLOT_SAUSAGE, createColorTransform(if (visible) 1.0f else 0.0f))
    }

    /**
     * This and the three callbacks below only mark the current chain as complete.
     */
    private fun finishWalk(it: ActorTaskResult) {
        finished = true
    }

    private fun finishSausage(it: ActorTaskResult) {
        finished = true
    }

    private fun finishJump(it: ActorTaskResult) {
        finished = true
    }

    private fun finishThrowover(it: ActorTaskResult) {
        finished = true
    }

    /**
     * Swaps the scene's sausage sprite for the copy in the dog's slot, so the sausage shows in the
     * dog while the eat clip plays on track 0. The copy is hidden again when that track ends.
     */
    inner class EatSausageAction : Action() {
        override val name = "eatSausage"

        override fun actionName(): String {
            return name
        }

        override fun tick(deltaTime: Float) {
            whenTrackEnds(0, deltaTime) {
                setSausageVisible(false)
            }
        }

        override fun start() {
            fetchScript?.getSausageSprite()?.isVisible = false
            setSausageVisible(true)
            val velocity = physics().velocity()
            velocity.components()[0] = 0.0f
            velocity.components()[1] = 0.0f
            velocity.components()[2] = 0.0f
            animator().play(0, AnimationRequest("scene/eat/sausage", false, false))
        }
    }

    /**
     * Plays the jump-with-stick clip on track 0 with the stick out of the mouth. When the track
     * ends, it calls onEvent directly instead of publishing on the bus. That marks the catch and
     * sets the hold to 1.
     */
    inner class JumpAction : Action() {
        override val name = "jump"

        override fun actionName(): String {
            return name
        }

        override fun tick(deltaTime: Float) {
            whenTrackEnds(0, deltaTime) {
                onEvent(EventBus.Event(EVENT_FETCH_CATCH, this@DogFetch))
            }
        }

        override fun start() {
            animator().play(0, AnimationRequest("jump/default_head_stick", false, true))
            dog().setStickHold(0.0f)
            setFacing(facing())
            stickHeld = true
        }
    }

    /**
     * Plays the head-down clip on track 2 and lowers the hold as that clip advances. The stick
     * sprite is placed on the ground once the hold drops below 0.5, and the hold is reset to 0
     * when the track ends.
     */
    inner class PutStickAction : Action() {
        override val name = "putStick"

        override fun actionName(): String {
            return name
        }

        override fun tick(deltaTime: Float) {
            // Throws if track 2 has no entry. start sets track 2 before any tick is expected.
            val entry = checkNotNull(actor().tracks()[2])
            // The fraction through the current loop of track 2, clamped to the range 0 to 1.
            val progress = min(max(entry.trackTime / entry.trackDuration % 1.0f, 0.0f), 1.0f)

            // Put the stick down
            dog().setStickHold(MathUtil.inverseLerp(progress, 0.55f, 0.45f))

            // Lay the stick actor on the ground once it has mostly left the mouth
            val stick = stickSprite
            if (stick != null && dog().stickHold() < 0.5f) {
                // x follows the dog plus the drop offset, y is taken from the offset alone, and z
                // is one more than the dog's.
                stick.worldX = body.worldX + DogFetchScene.stickDropOffset().coords()[0]
                stick.worldY = DogFetchScene.stickDropOffset().coords()[1]
                stick.worldZ = body.worldZ + 1.0f
                stick.rotation = 0.0f
                stick.isVisible = true
            }

            whenTrackEnds(2, deltaTime) {
                resetHeadStick()
            }
        }

        private fun resetHeadStick() {
            dog().setStickHold(0.0f)
        }

        override fun start() {
            animator().setAnimation(0, "walk/stay", false, false)
            animator().setAnimation(2, "idle/tracks/head_stick_down", false, false)
        }
    }

    /**
     * Plays the head-up clip on track 2. While it plays, the stick sprite is pulled toward the
     * dog's mouth and the hold is raised. A catch is reported when the hold is nearly 1 or when
     * the track ends, whichever comes first.
     */
    inner class TakeStickAction : Action() {
        override val name = "takeStick"

        override fun actionName(): String {
            return name
        }

        override fun tick(deltaTime: Float) {
            // Head track and the stick actor
            val entry = actor().tracks()[2]
            val stick = stickSprite
            // Pull the stick towards the dog's mouth while it is being picked up
            if (entry != null && stickHeld && stick != null) {
                val targetX = body.worldX + DogFetchScene.stickMouthOffset().coords()[0]
                // Each tick keeps exp(-deltaTime) of the remaining gap. A tick of 0.1 keeps about
                // 90.5 percent, and two ticks of 0.05 give the same result as one tick of 0.1.
                stick.worldX = targetX + (stick.worldX - targetX) * exp(-deltaTime)
                val targetY = body.worldY + DogFetchScene.stickMouthOffset().coords()[1]
                stick.worldY = targetY + (stick.worldY - targetY) * exp(-deltaTime)
                stick.worldZ = body.worldZ

                // Move the stick from the ground
                val headProgress = entry.trackTime / entry.trackDuration % 1.0f
                // The hold rises across the window from 0.45 to about 0.5167 of the head clip's
                // loop.
                dog().setStickHold(MathUtil.inverseLerp(headProgress, 0.45f, 0.51666665f))
                // Caught once the stick is fully in the mouth
                if (dog().stickHold() > 0.9999f) {
                    onEvent(EventBus.Event(EVENT_FETCH_CATCH, this@DogFetch))
                }
            }

            // This is a fallback for when the hold never passed 0.9999. If the catch has already
            // been taken, stickHeld is false and this event is ignored.
            whenTrackEnds(2, deltaTime) {
                onEvent(EventBus.Event(EVENT_FETCH_CATCH, this@DogFetch))
            }
        }

        override fun start() {
            // Without this flag, the pull in tick does nothing and any catch event is ignored.
            stickHeld = true

            animator().setAnimation(0, "walk/stay", false, false)
            animator().setAnimation(2, "idle/tracks/head_stick_up", false, false)
        }
    }
}
