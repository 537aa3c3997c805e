/*
 * Runs a scene where the actor walks to a bench seat, sits, and idles there until rain or a time
 * limit sends him away. During one of the idle clips he feeds the chickens. buildActions queues
 * the walk, the sit and a first feed clip, then registers for rain events. After that,
 * chooseActions queues either one weighted idle clip or the leave sequence. The rained flag set by
 * the listener and the feedChickenEnabled flag shared by every PlayAnimationAction instance are
 * the state that connects these paths.
 */
package app.scenes.fishing

import action.Action as BaseAction
import action.IdleBehavior
import action.LeaveAction
import action.Walk as MoveAction
import action.Animate as PlayAnimation
import action.Wait as WaitAction
import character.AnimationRequest as AnimationParams
import actors.Human
import app.dog.events.EventBus
import geom.WorldPosition
import randomness.WeightedRandom as WeightedPicker

class GrandpaBenchChickenFeedScene(actor: Human): BaseScene("grandpa_bench_chicken_feed", actor), EventBus.EventListener {
    private var rained: Boolean = false
    private var feedChickenEnabled = true

    private val idleAnimations = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )

    /**
     * The weights 1, 1 and 2 give the feed clip twice the weight of each of the other idle clips,
     * and bench_sit is not among the choices.
     */
    private val idleSelector = WeightedPicker(arrayOf(
        1f to "bench/bench_idle_1",
        1f to "bench/bench_idle_2",
        2f to "bench/bench_idle_feed_chicken",
    ))

    /**
     * Sitting on the bench needs no walk clip: without rotation the mapping is null, and a
     * rotation request uses rotation/0.
     */
    override fun mapWalkAnim(walkAnim: String, rotate: Boolean): String? {
        return when (walkAnim) {
            "bench/bench_sit" -> if (rotate) "rotation/0" else null
            else -> super.mapWalkAnim(walkAnim, rotate)
        }
    }

    override fun transitionTime(cur: String, next: String): Float {
        // short blend when the sit animation follows itself
        if (cur == next && cur == "bench/bench_sit") return .1f
        return super.transitionTime(cur, next)
    }

    init {
        walker.setEnabled(false)

        // The bench object goes into actions at construction time, independently of buildActions.
        actions.add(game.benchObject())
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.getType() == "rain") {
            rained = true
            // The run clip is queued at once, but the rained flag only takes effect the next time
            // chooseActions runs.
            addAction(PlayAnimation("run"))
        }
    }

    override fun onDispose() {
        super.onDispose()
        // Removes the listener from every event type, so a disposed scene receives no further rain
        // callbacks.
        eventBus.removeListenerFromAll(this)
    }

    override fun onEvent(e: EventBus.Event) {
        onRainEvent(e)
    }

    override fun buildActions() {
        initRoute()
        if (movement.isActive() && !this.rig.isBusy()) {
            addAction(BaseScene.ResetAction())
        }
        // The target uses the bench seat's x for this body, with a fixed second coordinate of 65.
        val seatOffset = WorldPosition(game.benchArea().seatX(body), 65f)
        val moveAction = MoveAction(34, MoveAction.Mode.MOVE_OFFSET).apply {
            setOffset(seatOffset)
        }
        addAction(moveAction)
        addAction(SitAction())
        addAction(PlayAnimationAction("bench/bench_idle_feed_chicken"))

        super.buildActions()

        // Registration happens after the opening actions are queued, so rain that arrives before
        // this point is not seen.
        eventBus.addListener("rain", this)
    }

    override fun chooseActions() {
        // For example, an elapsed() of 121 triggers the exit sequence; otherwise exactly one
        // weighted idle clip is queued.
        if (rained || elapsed() > 120) {
            addAction(GetUpAction())
            addAction(WaitAction(2))
            addAction(IdleBehavior())
            addAction(endAction())
            addAction(LeaveAction())
        } else {
            addAction(PlayAnimationAction(idleSelector.next()))
        }
    }

    private inner class SitAction : BaseAction() {
        override val name = "sit"
        override fun title() = name
        override fun update(dt: Float) {
            advance(0, dt)
            updateTime(dt)
        }

        override fun start() {
            // Index 0 is bench/bench_sit, played once without looping.
            val anim = idleAnimations[0]
            animator.playAnimation(0, anim, false)
        }
    }

    private inner class GetUpAction : BaseAction() {
        override val name = "getup"
        override fun title() = name
        override fun update(dt: Float) {
            advance(0, dt)
            updateTime(dt)
        }

        override fun start() {
            // Reuses the bench_sit clip, but passes it as an AnimationRequest with three flags
            // instead of the plain playAnimation call that SitAction uses.
            animator.setAnimation(0, AnimationParams("bench/bench_sit", false, false, true))
        }
    }

    private inner class PlayAnimationAction(val animName: String): BaseAction() {
        private val label = "action($animName)"
        override fun title() = label
        override fun update(dt: Float) {
            // The live track-0 entry is read every frame, and the feed check is skipped on frames
            // where it is null.
            val trackEntry = spine.trackEntries()[0]
            // the chickens are fed once per animation, after its first half
            if (animName == "bench/bench_idle_feed_chicken" && feedChickenEnabled && trackEntry != null && trackEntry.trackTime / trackEntry.trackDuration > 0.5f) {
                game.chickens().feed(34)
                feedChickenEnabled = false
            }
            advance(0, dt)
            updateTime(dt)
        }

        override fun start() {
            // Re-arms the shared flag so each new run can feed once; any other PlayAnimationAction
            // starting up also re-arms it.
            feedChickenEnabled = true
            animator.playAnimation(0, animName, false)
        }
    }
}
