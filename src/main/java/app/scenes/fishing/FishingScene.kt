/*
 * Runs a looping fishing scene for a human actor, driven by random choices and by events on the
 * shared event bus. On start the scene posts "fishing", positions the actor, and then queues
 * either a normal start or an immediate catch. Each idle call picks the next action: idle, sleep,
 * a failed catch or a successful one. After more than 180 time units it queues an exit sequence.
 * Sleep state lives only as an active "fishing_sleep" event on the bus, and an interaction request
 * from a Fisherman while asleep is answered and remembered in interactionRequested.
 */
package app.scenes.fishing

import action.Action
import action.IdleBehavior
import action.Animate as NamedAction
import action.Walk as PoseAction
import actors.Human
import characters.Fisherman
import color.ColorTransformUtil
import color.Easing
import app.dog.events.EventBus
import geom.MathUtil as MathHelper
import math.Rgba
import platform.Device
import kotlin.random.Random

class FishingScene(actor: Human) : BaseScene("grandpa_fishing", actor), EventBus.EventListener {
    /**
     * When this is "goldenFish", onStart skips the grid reset and both pose steps and queues a
     * catch right away, and the first catch is forced to be the gold fish.
     */
    var fishType: String? = null
    /**
     * Makes sure the gold fish is forced at most once per scene; later random picks from fishItems
     * can still land on "gold_fish".
     */
    private var goldenCaught = false
    /**
     * Once set, onIdle no longer calls wakeUp while "fishing_sleep" is active and keeps queuing
     * the sleep idle instead.
     */
    private var interactionRequested = false
    private var fishAlpha = 1f
    private var glareAlpha = 1f
    private var fishAttachment = ""

    init {
        mode = 2
        character.setCharacterName("fisherman")
        actor.layerIndex = 2
    }

    private fun applyFishAlpha(value: Float) {
        fishAlpha = value
        // Only the fourth of the eight entries changes; the others stay at 1, 1, 1 and 0, 0, 0, 0.
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    private fun applyGlareAlpha(value: Float) {
        glareAlpha = value
        // Every slot named in garbageItems, "garbage" and "garbage2", gets the same transform.
        for (item in garbageItems) {
            spine.setSlotColorTransform(item, floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
        }
    }

    // === ACTIONS ===
    private fun queueFishingActions() {
        // Exit order: play "fishing_finish", pose 2, idle behaviour, a 4-second timed task, then
        // the end action.
        addAction(StopFishingAction())
        addAction(PoseAction(2, PoseAction.Mode.MOVE))
        addAction(IdleBehavior())
        addAction(timedTask().apply {
            duration = 4f
        })
        addAction(endAction())
    }

    // === CORE METHODS ===
    private fun wakeUp() {
        // Removing the active event is what clears sleep, because onIdle checks for it with
        // hasEvent.
        eventBus.removeActiveOfType("fishing_sleep")
        setState("fishing_sleep_end")
    }

    private fun startSleep() {
        val event = NamedEvent("fishing_sleep")
        // The posted event stays active until wakeUp or onDetach removes it; onIdle reads it to
        // tell that the actor is asleep.
        eventBus.postEvent(event)
        setState("fishing_sleep_start")
    }

    /**
     * Returns false for every base animation name.
     */
    override fun isBaseAnimAllowed(baseAnim: String): Boolean = false

    /**
     * For example, "fishing_finish" to "walk_normal" blends over 0.9, while either fail animation
     * cuts in with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        return when {
            next == "fishing_start" -> 0.9f
            cur == "fishing_finish" && next == "walk_normal" -> 0.9f
            next == "fishing_fail" || next == "fishing_fail_cola" -> 0f
            else -> super.getTransitionTime(cur, next)
        }
    }

    override fun getScale(): Float {
        return Device.scale()
    }

    // === ACTION CLASSES ===
    inner class StartFishingAction : NamedAction("fishing_start") {
        override val actionName: String = "startFishing"

        override fun onStart() {
            mode = 2
            super.onStart()
        }
    }

    inner class StopFishingAction : NamedAction("fishing_finish") {
        override val actionName: String = "stopFishing"

        /**
         * The only work shown here is the delayed call that sets mode back to 1.
         */
        override fun update(deltaTime: Float) {
            delayed(0, deltaTime) { mode = 1 }
        }

        override fun onStart() {
            mode = 2
            super.onStart()
        }
    }

    inner class FishingSleepIdleAction : NamedAction("fishing_sleep_idle") {
        override val actionName: String = "fishing_sleep_idle"

        override fun onStart() {
            audio.playSound("snore.ogg")
            super.onStart()
        }
    }

    inner class FishingFailAction(name: String) : NamedAction(name) {
        override val actionName: String = "fishingFail"
        /**
         * Only the cola variant fixes the attachment; the plain fail draws from bucketItems, which
         * also contains "cola".
         */
        private val isCola = name == "fishing_fail_cola"

        override fun onStart() {
            super.onStart()
            val bucketItem = if (isCola) "cola" else bucketItems.random()
            for (item in garbageItems) {
                spine.setAttachment(item, bucketItem)
            }

            // The glare alpha is set to 1f and then to -1f, so the stored glareAlpha ends at -1f.
            applyGlareAlpha(1f)
            applyGlareAlpha(-1f)
        }
    }

    inner class FishingSuccessAction : Action() {
        override val actionName: String = "fishingSuccess"

        override fun onStart() {
            eventBus.postEvent(NamedEvent("fishing_success"))

            // Get the animation track
            val track = trackControl.setAnimation(animTrackIndex = 0, animName = "fishing_success", isContinuous = false, isQueued = false)
            fishAttachment = fishItems.random()

            // Forcing the gold fish also jumps the track to 110/30 ≈ 3.67 s.
            if (fishType == "goldenFish" && !goldenCaught) {
                fishAttachment = "gold_fish"
                goldenCaught = true
                checkNotNull(track).trackTime = 110 / 30f
            }

            spine.setAttachment("fish", fishAttachment)
            // Only the gold fish gets the glare attachment on both glare slots; any other fish
            // clears them with an empty name.
            if (fishAttachment == "gold_fish") {
                spine.setAttachment("glare", "fx_0003_glare_1")
                spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spine.setAttachment("glare", "")
                spine.setAttachment("glare_in_bucket", "")
            }

            applyFishAlpha(1f)
            applyFishAlpha(-1f)
        }

        override fun onFinish() {
            super.onFinish()
            // Clears the "fishing_success" event posted in onStart, so it is active only while
            // this action runs.
            eventBus.removeActiveOfType("fishing_success")
        }

        override fun update(deltaTime: Float) {
            if (fishAttachment  == "gold_fish") {
                // 293/30 ≈ 9.77 s is where the fish moves from the line into the bucket.
                val inBucketTime = 293 / 30f

                val entry = checkNotNull(animationState.tracks[0])
                val goldFishAlpha = Easing.interpolate(time, 60f, 0.5f)
                val goldFishLight = ColorTransformUtil.copy(spine.requestColorTransform())
                stage.layer.applyTint(goldFishLight, camera.distanceMeters, "light")
                val goldFishLightAlpha = ColorTransformUtil.tint(goldFishLight, Rgba(1f, 1f, 1f, goldFishAlpha))

                // Until the track passes 293/30 s the fish glows on the line, afterwards in the bucket
                val trackTime = entry.trackTime
                // Before that time the line fish and its glare are lit, the bucket glare is hidden
                // and the bucket fish gets fromAlpha(-1f). After it the roles swap, and the bucket
                // glare alpha is fadeProgress × 0.75.
                if (trackTime < inBucketTime) {
                    val goldShineColor = ColorTransformUtil.tint(goldFishLightAlpha, Rgba(1f, 1f, 1f, 0.75f))
                    spine.setSlotColorTransform("fish", goldFishLightAlpha, true)
                    spine.setSlotColorTransform("glare", goldShineColor, true)

                    spine.setSlotColorTransform("glare_in_bucket", ColorTransformUtil.fromAlpha(0f))
                    spine.setSlotColorTransform("fish_in_bucket", ColorTransformUtil.fromAlpha(-1f))
                } else {
                    val fadeProgress = MathHelper.inverseLerp(trackTime, entry.trackDuration, inBucketTime)
                    val goldShineInBucketColor = ColorTransformUtil.tint(goldFishLightAlpha, Rgba(1f, 1f, 1f, fadeProgress * 0.75f))

                    spine.setSlotColorTransform("fish_in_bucket", goldFishLightAlpha, true)
                    spine.setSlotColorTransform("glare", ColorTransformUtil.fromAlpha(0f))
                    spine.setSlotColorTransform("glare_in_bucket", goldShineInBucketColor, true)

                    applyFishAlpha(-1f)
                }

                if (!Device.debug) {
                    // The ground glow ramps smoothly between 192/30 = 6.4 s and 449/30 ≈ 14.97 s
                    // of track time and is skipped in debug builds.
                    val glowAlpha = MathHelper.smoothstep(192 / 30f, 449 / 30f, trackTime)
                    val goldSlotRgba = spine.requestColorTransform()
                    val goldSlotColor = Rgba(1f, 0.9f, 0.3f, goldFishAlpha * glowAlpha * 0.5f)
                    stage.layer.applyTint(goldSlotRgba, camera.distanceMeters, "ground")
                    // Each of the first three entries gains a channel times the glow alpha. With
                    // an alpha of 0.5, they gain 0.5, 0.45 and 0.15.
                    goldSlotRgba[0] += goldSlotColor.toFloatArray()[0] * goldSlotColor.toFloatArray()[3]
                    goldSlotRgba[1] += goldSlotColor.toFloatArray()[1] * goldSlotColor.toFloatArray()[3]
                    goldSlotRgba[2] += goldSlotColor.toFloatArray()[2] * goldSlotColor.toFloatArray()[3]
                    spine.applyColorTransform()
                }
            } else {
                // For any fish other than gold, both glare slots are hidden and the bucket fish
                // gets fromAlpha(-1f) on every update.
                spine.setSlotColorTransform("glare", ColorTransformUtil.fromAlpha(0f), true)
                spine.setSlotColorTransform("glare_in_bucket", ColorTransformUtil.fromAlpha(0f))
                spine.setSlotColorTransform("fish_in_bucket", ColorTransformUtil.fromAlpha(-1f))
            }

            // Track 0 advances by deltaTime on every update, in both branches.
            advance(0, deltaTime)
        }
    }

    // === EVENT HANDLING ===
    override fun onEnter(action: Action) {
        // Resets the fish and garbage alphas to 0 and blanks both glare attachments before the
        // base enter logic runs.
        applyFishAlpha(0f)
        applyGlareAlpha(0f)
        spine.setAttachment("glare", "")
        spine.setAttachment("glare_in_bucket", "")
        super.onEnter(action)
    }

    override fun onDetach() {
        // Undoes the listener added in onAttach and drops any sleep event left over from this
        // scene.
        eventBus.removeListenerFromAll(this)
        eventBus.removeActiveOfType("fishing_sleep")
    }

    override fun onEvent(event: EventBus.Event) {
        handleEvent(event)
    }

    override fun onAttach() {
        eventBus.addListener("interaction_request", this)
    }

    override fun onStart() {
        eventBus.postEvent(NamedEvent("fishing"))
        if (!isFlagSet(1) && fishType != "goldenFish") {
            resetGrid()
            addAction(PoseAction(3, PoseAction.Mode.MOVE))
            addAction(PoseAction(18, PoseAction.Mode.MOVE))
        } else {
            // This branch is taken when flag 1 is set or the fish type is golden.
            walk(18)
        }
        if (fishType == "goldenFish") {
            addAction(FishingSuccessAction())
        } else {
            addAction(StartFishingAction())
        }
    }

    override fun onIdle() {
        // The return makes sure nothing else is queued once the exit sequence has been added.
        if (time > 180f) {
            eventBus.removeActiveOfType("fishing")
            queueFishingActions()
            return
        } else if (eventBus.hasEvent("fishing_sleep")) {
            // While asleep with no interaction requested, the actor wakes with a 20% chance and
            // then falls through to the draw below in the same call. Otherwise it queues the sleep
            // idle and returns.
            if (!interactionRequested && Random.nextFloat() >= 0.8f) {
                wakeUp()
            } else {
                addAction(FishingSleepIdleAction())
                return
            }
        }
        // Overall odds per draw: idle 70%, sleep 12%, catch 12.6%, plain fail 3.78% and cola fail
        // 1.62%. For example, sleep is 0.3 × 0.4 = 0.12.
        if (Random.nextFloat() < 0.7f) {
            addAction(NamedAction("fishing_idle"))
        } else
        if (Random.nextFloat() < 0.4f) {
            startSleep()
        } else {
            if (Random.nextFloat() < 0.3f) {
                if (Random.nextFloat() < 0.3f) {
                    addAction(FishingFailAction("fishing_fail_cola"))
                } else {
                    addAction(FishingFailAction("fishing_fail"))
                }
            } else {
                addAction(FishingSuccessAction())
            }
        }
    }

    fun handleEvent(event: EventBus.Event) {
        if (event.getType() == "interaction_request") {
            // An "interaction_request" that has no source throws here.
            val source = checkNotNull(event.getSource())
            // A request while the actor is awake is ignored.
            if (source is Fisherman && eventBus.hasEvent("fishing_sleep")) {
                interactionRequested = true
                // The response is posted only for a Fisherman source while asleep, with this scene
                // as the source and 1 as its value.
                eventBus.postEvent(EventBus.Event("interaction_response", this, 1))
            }
        }
    }

    companion object ItemLists {
        val garbageItems = listOf("garbage", "garbage2")
        val bucketItems = listOf("banka", "boot", "cola")
        /**
         * Because "gold_fish" is in this list, an ordinary catch can also produce the glowing gold
         * fish path.
         */
        val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
