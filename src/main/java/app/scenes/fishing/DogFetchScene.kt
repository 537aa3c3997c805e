/*
 * Runs a game of fetch between the actor and the dog. The scene picks throws into the dog's mouth,
 * throws over it, or a sausage treat, then pets the dog and ends once throwCount runs out or
 * gameEnded is set. chooseNextFetchAction queues inner actions, and those actions share the outer
 * fields progress, throwActive, gameEnded, throwCount and the two sprites. onStart must run first:
 * the actions use checkNotNull on the stick and sausage sprites that it creates. Each stage is
 * announced on the event bus under a "dog_fetch_*" name.
 */
package app.scenes.fishing

import action.Action
import action.IdleBehavior
import action.TurnAround as TurnAction
import action.Pause as WaitAction
import action.Walk as WalkAction
import character.AnimationRequest
import actors.Human
import color.createColorTransform
import dog.Dog
import dog.DogFetch
import app.dog.events.EventBus.Event
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.nextInt
import location.Location.LocationType
import geom.MathUtil
import geom.WorldPosition
import task.ActorTask
import task.TaskActor

class DogFetchScene(actor: Human) : BaseScene("grandpa_dog_play", actor) {
    companion object {
        /**
         * IntRange is inclusive, so the game has 3, 4 or 5 counted turns before the petting
         * ending.
         */
        private val throwCountRange = IntRange(3, 5)
        private val stickHoldOffset = WorldPosition(-45f, 0f)
        val throwTarget = WorldPosition(45f, 5f)
        val stickStartOffset = WorldPosition(-95f, -83f)
        val catchOffset = WorldPosition(-36f, 70f)
        val restPos = WorldPosition(-45f, -0f)
        val throwInMouthRotation = WorldPosition(-37f, -397f)
        val stickScale = WorldPosition(0.75f, 0.75f)
        val headOffset = WorldPosition(-9f, 5f)
        /**
         * headOffset's x is -9, so this is -9 + -90 = -99.
         */
        val baseRotation = headOffset.values()[0] + -90f
        val throwOverRotation = WorldPosition(143f, -540f)

        /** Where the dog eats the sausage, from point 1. */
        fun sausageX() = baseRotation
        /** Where the dog leaves the stick, from its body. */
        fun stickDropOffset() = throwTarget
        /** Where the stick is pulled to, from the dog's body: its mouth. */
        fun stickMouthOffset() = restPos
        /** Where the stick is attached in the dog's mouth. */
        fun stickAttachOffset() = headOffset
    }

    private var progress = 0f
    private var throwActive = false
    private var gameEnded = false
    private var stickSprite: Human? = null
    private var sausageSprite: Human? = null
    /**
     * This is drawn once when the scene is built. SausageAction and ThrowInMouthAction (and
     * ThrowOverAction through the inherited onEnter) each take one turn in onEnter.
     */
    private var throwCount = getRandom().nextInt(throwCountRange)
    /**
     * This mirrors whether the sausage is drawn in the actor's own "sosiska" slot rather than as
     * the separate sausage sprite.
     */
    private var sausageVisible = true
        private set

    fun isGameEnded() = gameEnded
    /**
     * This is true only when the dog is running a DogFetch script located on a ROAD and its
     * content alpha is at least 0.9.
     */
    private val isOnRoadScene: Boolean
        get() {
            val fetchScript = findFetchScript()
            return fetchScript != null && fetchScript.getLocationType() == LocationType.ROAD && dog.content.alpha >= 0.9f
        }

    /**
     * The dog is looked up from the context on every access and is not cached.
     */
    private val dog: Dog
        get() = getContext().getDog()

    private fun findFetchScript(): DogFetch? {
        return dog.currentScript as? DogFetch
    }

    // Pulls the stick back towards the actor until the throw animation has passed its first frames
    private fun updateDogMovement(dt: Float) {
        val stick = checkNotNull(stickSprite)
        val entry = checkNotNull(getSpine().getTrackEntries()[0])
        // The throw track's time is scaled over 0 to 20/30 s (about 0.667 s). Past that, the stick
        // is hidden instead of being pulled.
        if (MathUtil.normalize(entry.trackTime, 0f, 20 / 30f) > 1f) {
            stick.setVisible(false)
        } else {
            val stickPos = stick.getWorldPositionXY()
            val targetPos = actor.getWorldPositionXY().add(stickHoldOffset)
            // The stick approaches its hold point exponentially and keeps a share exp(-4·dt) of
            // the gap each frame, which makes the motion frame-rate independent. For example, with
            // dt = 0.1 it keeps exp(-0.4) ≈ 0.67 of the gap, closing about a third of it.
            stick.setWorldPositionXY(targetPos.add(stickPos.subtract(targetPos).multiply(exp(-dt * 4f))))
        }
    }

    private fun setupDogAnimation(human: Human) {
        val mixer = human.getSpineObject()
        // A default mix of 0 makes animation changes cut instantly instead of blending.
        mixer.defaultMix = 0f
        mixer.setAnimation(0, "animation", true)
    }

    private fun setupSausageAnimation(human: Human) {
        val mixer = human.getSpineObject()
        mixer.defaultMix = 0f
        mixer.setAnimation(0, "animation", true)
    }

    private fun onDogLoaded(human: Human) {
        dog.startFetch()
    }

    private fun setSausageVisible(value: Boolean) {
        sausageVisible = value
        // A transform built from 1 or 0 is applied to the skeleton's "sosiska" slot, so the
        // sausage drawn on the actor is shown or hidden together with the flag.
        getSpineObject().setSlotColorTransform(
            "sosiska",
            createColorTransform(if (value) 1f else 0f),
        )
    }

    fun setGameEnded(value: Boolean) {
        gameEnded = value
    }

    fun getSausageSprite() = sausageSprite
    fun getStickSprite() = stickSprite

    /**
     * This cancels any pending "dog_fetch" event and announces the finish before the two sprites
     * are disposed.
     */
    override fun onDispose() {
        getEventBus().cancel("dog_fetch")
        getEventBus().post(Event("dog_fetch_finish", this))
        stickSprite?.dispose()
        sausageSprite?.dispose()
    }

    /**
     * If the dog is already in a fetch script but the actor is neither at point 2 nor on the road
     * scene, the scene ends. At point 1 the actor is placed and arrives at once. Otherwise the
     * queue is reset, an optional ResetAction is added when options allow it and the task actor is
     * idle, and a walk to point 1 is queued. In every case except the early finish, the task actor
     * then targets the dog.
     */
    override fun chooseNextAction() {
        val script = findFetchScript()
        if (script != null && !isAtPoint(2) && !isOnRoadScene) {
            finish()
            return
        }
        if (isAtPoint(1)) {
            placeAtPoint(1, 30f)
            arriveAt(1)
        } else {
            reset()
            val shouldPlay = getOptions().isEnabled()
            if (shouldPlay && !getTaskActor().isBusy()) {
                add(BaseScene.ResetAction())
            }
            add(WalkAction(1, WorldPosition(0f, 30f), true))
            add(ActorTask.MoveAction(1))
        }
        getTaskActor().setMode(TaskActor.Type.TARGET, dog)
    }

    override fun chooseNextFetchAction() {
        val originalScript = findFetchScript()
        // This ending checks canBePetted before petting. The ending for an exhausted throwCount
        // below always pets.
        if (gameEnded) {
            if (getContext().getDog().canBePetted()) {
                add(PetHeadAction())
            }
            add(EndGameAction())
            add(WalkAction(2))
            add(IdleBehavior())
            add(createFinishAction())
            add(WaitAction())
            return
        }

        // With no fetch script, or a script that has not finished, nothing is queued and the
        // choice is retried after delay(100).
        if (originalScript == null) {
            delay(100)
            return
        }

        if (!originalScript.finished) {
            delay(100)
            return
        }

        val thisX = actor.getWorldX()
        val originalX = originalScript.actor.getWorldX()
        val distance = thisX - originalX

        // The horizontal gap to the fetch script's actor picks the branch. For example, with the
        // actor at x 500 and the dog at 250, the gap is 250 > 200, so the far branch runs: a mouth
        // throw or a sausage, with even odds.
        if (abs(distance) > 200f) {
            when (getRandom().nextInt(2)) {
                0 -> {
                    add(ThrowInMouthAction())
                    add(TurnAction(false))
                    getEventBus().post(Event("dog_fetch_jump", this))
                }
                1 -> {
                    add(SausageAction())
                    add(TurnAction(false))
                    getEventBus().post(Event("dog_fetch_sausage", this))
                }
            }
        } else if (throwCount > 0) {
            when (getRandom().nextInt(2)) {
                0 -> {
                    // This choice only posts an event. It queues no action and does not use up a
                    // turn.
                    getEventBus().post(Event("dog_fetch_go_to_initial", this))
                }
                1 -> {
                    // nextInt(from, until) excludes its upper bound, so the angle falls in
                    // -120..119. ThrowOverAction uses it as a horizontal shift of the target.
                    val randomAngle = getRandom().nextInt(-120, 120)
                    add(ThrowOverAction(randomAngle.toFloat()))
                    add(TurnAction(false))
                    getEventBus().post(
                        Event("dog_fetch_throwover_start", this, randomAngle),
                    )
                }
            }
        } else {
            getEventBus().post(Event("dog_fetch_pet", this))
            add(PetHeadAction())
            add(EndGameAction())
            add(WalkAction(2))
            add(IdleBehavior())
            add(createFinishAction())
            add(WaitAction())
        }
        delay(100)
    }

    inner class SausageAction : Action() {
        override val name: String
            get() = "sausage"

        override fun update(dt: Float) {
            val that = this@DogFetchScene
            // The block runs each frame and returns true only when the sausage has settled. It
            // waits until track 0 is empty or its animation is complete.
            updateUntil(dt) {
                val entry = that.getSpine().getTrackEntries()[0]
                val sausageRef = checkNotNull(that.getSausageSprite())
                if (entry == null || entry.isComplete) {
                    val bonePosition = that.getSpine().getBoneWorldPosition("sosiska")
                    // On the first pass after the animation the sprite is still hidden, so the
                    // else branch swaps the slot sausage for the sprite at the bone position plus
                    // headOffset. Later passes ease the sprite's scale towards 0.703 and its y
                    // towards bone y + 5 + 6.
                    if (sausageRef.isVisible) {
                        val scaleTarget = 0.70312494f
                        sausageRef.scale = (sausageRef.scale - scaleTarget) * exp(-dt) + scaleTarget
                        val offsetY = bonePosition.values()[1] + headOffset.values()[1] + 6f
                        sausageRef.setWorldY(offsetY + (sausageRef.worldY - offsetY) * exp(-dt))
                        // The easing stops within 0.01 of the target scale. Starting from a scale
                        // of 0.78, the gap of about 0.077 needs exp(-t) < 0.13, which takes about
                        // 2 s.
                        if (abs(sausageRef.scale - scaleTarget) < 0.01f) {
                            return@updateUntil true
                        }
                    } else {
                        that.setSausageVisible(false)
                        sausageRef.setVisible(true)
                        sausageRef.setWorldPositionXY(bonePosition.add(headOffset))
                        sausageRef.setWorldZ(that.actor.getWorldZ())
                    }
                }
                return@updateUntil false
            }
        }

        override fun onEnter() {
            throwCount--
            setSausageVisible(true)
            getSausageSprite()?.setVisible(false)
            // The body's three velocity components are zeroed so the actor stands still during the
            // sausage animation.
            val velocity = getBody().getVelocity()
            velocity.values()[0] = 0f
            velocity.values()[1] = 0f
            velocity.values()[2] = 0f
            getAnimator().startAnimation(0, "dog/sosiska", false)
        }
    }

    open inner class ThrowInMouthAction : Action() {
        override val name: String
            get() = "throwInMouth"

        override fun update(dt: Float) {
            if (gameEnded) {
                finish()
                return
            }

            // throwActive is raised by the throw animation's stick event. Until then, the stick is
            // held near the actor.
            if (throwActive) {
                val fetchScript = checkNotNull(findFetchScript())
                val entry = checkNotNull(fetchScript.getSpine().getTrackEntries()[0])
                val trackTime = entry.trackTime
                val proportionLeft = 1f - progress
                val animTime = 30f / 30f
                val remainingTime = (animTime - trackTime) / entry.timeScale
                val candidateStartPos = WorldPosition(actor.getWorldX(), actor.getWorldY())
                val effectivePos = candidateStartPos.add(stickStartOffset)
                val targetPos = WorldPosition(fetchScript.actor.getWorldX(), fetchScript.actor.getWorldY()).subtract(catchOffset)
                // The remaining fraction is spread over the track time left until 1 s, which keeps
                // the flight linear in time. For example, at progress 0.5, trackTime 0.5,
                // timeScale 1 and dt 0.1: progress += 0.5 × 0.1 / 0.5 = 0.1, giving 0.6.
                progress += proportionLeft * dt / remainingTime

                // The flight runs from the actor plus stickStartOffset to the dog's fetch actor
                // minus catchOffset, that is (x + 36, y - 70).
                val posVector = effectivePos.add(targetPos.subtract(effectivePos).multiply(progress))
                val stick = checkNotNull(getStickSprite())
                stick.setWorldX(posVector.values()[0])
                stick.setWorldY(posVector.values()[1])
                stick.setWorldZ(actor.getWorldZ())
                // Both stickScale components are 0.75, so the stick keeps scale 0.75 for the whole
                // flight.
                stick.setScale(stickScale.values()[0] + (stickScale.values()[1] - stickScale.values()[0]) * progress)
                // Degrees to radians
                stick.setRotation((throwInMouthRotation.values()[0] + (throwInMouthRotation.values()[1] - throwInMouthRotation.values()[0]) * progress) * 0.017453292f)
                if (progress >= 1f) {
                    throwActive = false
                    stick.setVisible(false)
                    // Only this action announces a catch. ThrowOverAction ends without posting
                    // one.
                    getEventBus().post(Event("dog_fetch_catch", this@DogFetchScene))
                }
            } else if (progress > 1E-6f || (findFetchScript()?.getCurrentTask()?.isRunning() ?: return updateDogMovement(dt))) {
                finish()
            } else {
                updateDogMovement(dt)
            }
        }

        override fun onEnter() {
            if (gameEnded) {
                finish()
                return
            }
            throwCount--
            progress = 0f
            throwActive = false
            // Track 0 is set to play the throw once, and the listener waits for the event at index
            // 5 named "stick" to start the flight.
            val throwEntry = getAnimator().setAnimation(0, "dog/throw_stick", false, true)
            throwEntry?.let {
                it.listener = { _, index, _, eventName ->
                    // The throw animation's "stick" event releases the stick
                    if (index == 5 && eventName == "stick") {
                        throwActive = true
                        getStickSprite()?.setVisible(true)
                    }
                }
            }
            // onEnter requires the dog to be running a DogFetch script, and checkNotNull throws
            // otherwise. Earlier listeners are cleared so that only this throw reacts, once, by
            // cancelling the flight and hiding the stick.
            val fetchScript = checkNotNull(findFetchScript())
            fetchScript.eventSignal.removeAll()
            fetchScript.eventSignal.addOnce {
                throwActive = false
                getStickSprite()?.setVisible(false)
            }
        }
    }

    /**
     * This reuses the inherited onEnter, so it also uses up a turn and waits for the same stick
     * event.
     */
    inner class ThrowOverAction(private val offset: Float) : ThrowInMouthAction() {
        override val name: String
            get() = "throwOver"

        override fun update(dt: Float) {
            if (gameEnded) {
                finish()
                return
            }

            if (throwActive) {
                val throwDuration = 1f
                val candidateStartPos = WorldPosition(actor.getWorldX(), actor.getWorldY())
                val effectivePos = candidateStartPos.add(stickStartOffset)
                // The target is point 5's anchor, moved left by offset + 40 and put at y 0. For
                // example, an offset of 60 moves it 100 units left.
                val targetPos = getPoints().getPoint(5).getAnchor().getPosition()
                targetPos.values()[0] -= offset + 40f
                targetPos.values()[1] = 0f
                // The flight lasts exactly 1 s of summed dt, and progress is clamped to [0, 1].
                // Rotation runs from 143° to -540°, a sweep of 683°.
                progress += dt / throwDuration

                progress = min(max(progress, 0f), 1f)
                val posVector = effectivePos.add(targetPos.subtract(effectivePos).multiply(progress))
                val stick = checkNotNull(getStickSprite())
                stick.setWorldX(posVector.values()[0])
                stick.setWorldY(posVector.values()[1])
                stick.setWorldZ(actor.getWorldZ())
                stick.setScale(stickScale.values()[0] + (stickScale.values()[1] - stickScale.values()[0]) * progress)
                // Degrees to radians
                stick.setRotation((throwOverRotation.values()[0] + (throwOverRotation.values()[1] - throwOverRotation.values()[0]) * progress) * 0.017453292f)
                if (progress >= 1f) {
                    throwActive = false
                    finish()
                }
            } else {
                updateDogMovement(dt)
            }
        }
    }

    inner class PetHeadAction : Action() {
        override val name: String
            get() = "petHead"

        override fun update(dt: Float) {
            waitForTrack(0, dt)
        }

        override fun onEnter() {
            // Switching the task actor to RANDOM releases the dog from being targeted while the
            // petting animation plays on track 0.
            getTaskActor().setMode(TaskActor.Type.RANDOM)
            getAnimator().play(
                0,
                AnimationRequest("dog/pet_the_dog", false, false, false, 1f),
            )
        }
    }

    inner class EndGameAction : Action() {
        override val name: String
            get() = "endGame"

        override fun update(dt: Float) {
            waitForTrack(0, dt)
        }

        /**
         * This action finishes in onEnter, so it only hides the stick, frees the task actor and
         * posts the finish event.
         */
        override fun onEnter() {
            getTaskActor().setMode(TaskActor.Type.RANDOM)
            getStickSprite()?.setVisible(false)
            getEventBus().post(Event("dog_fetch_finish", this@DogFetchScene))
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        getEventBus().post(Event("dog_fetch", this, getEventValue(), true))
        getEventBus().post(Event("dog_fetch_start", this, getEventValue()))
        // Fetch is started on the dog, once it has loaded, unless it is already fetching on the
        // road scene.
        val needsFetchStart = findFetchScript() == null || !isOnRoadScene
        if (needsFetchStart) {
            dog.doWhenLoaded { onDogLoaded(it) }
        }
        // The sprites are created after the start events are posted. Every action reads them
        // through checkNotNull or null-safe calls.
        stickSprite = createSpineActor("stick", "animation", 0.78124994f) { setupDogAnimation(it) }
        sausageSprite = createSpineActor("sosiska", "animation", 0.78124994f) { setupSausageAnimation(it) }
    }
}
