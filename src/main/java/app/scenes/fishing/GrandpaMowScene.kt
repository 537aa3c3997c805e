/*
 * Runs a lawn-mowing scene. The actor walks to a point part way between two poses with the mower
 * shown, then mows along lines until rain or a time limit triggers the finish and leave sequence.
 * buildActions queues the approach, and chooseActions then queues one line or one continuation at
 * a time. MowAction moves the body using the spine move speed, which init wires to
 * computeMowSpeed. BeginLineAction and MowAction store positions in beginLinePosition and
 * mowStartPosition, and chooseActions and MowAction measure distances against those positions. The
 * rained flag is read by chooseActions and MowAction once the listener sets it.
 */
package app.scenes.fishing

import action.Action as BaseAction
import action.Pause as DelayAction
import action.HoldAction
import action.IdleBehavior
import action.LeaveAction
import action.Walk as MoveAction
import action.Animate as PlayOnce
import action.Wait as WaitAction
import actors.Human
import app.dog.events.EventBus
import geom.WorldPosition
import direction.DirectionUtil
import task.ActorTask
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowScene(actor: Human): BaseScene("grandpa_mow", actor), EventBus.EventListener {

    private var rained = false
    private var mowerShown = false
    private var mowStartPosition = WorldPosition(0f, 0f)
    private var beginLinePosition = WorldPosition(0f, 0f)

    init {
        rig.setAttachmentsEnabled(true)
        // Registers computeMowSpeed as the spine's move speed provider, passing this scene along
        // with each animation name and frame.
        spine.setMoveSpeedProvider { name, frame -> computeMowSpeed(this, name, frame) }
    }

    override fun mapWalkAnim(walkAnim: String, rotate: Boolean): String? = when (walkAnim) {
        "mow/mow_sweat", "mow/mow" -> if (rotate) "mow/rotation" else null
        "mini_scene/forgot_something", "mow/mow_finish2" -> if (rotate) "rotation/0" else null
        else -> super.mapWalkAnim(walkAnim, rotate)
    }

    override fun transitionTime(cur: String, next: String): Float {
        // Leaving mow_finish2 blends in 0.1, and entering mow_start2 cuts with no blend; when both
        // apply, the first check wins.
        if (listOf("mow/mow_finish2").contains(cur)) return 0.1f
        if (listOf("mow/mow_start2").contains(next)) return 0f
        return super.transitionTime(cur, next)
    }

    private fun toggleMower(show: Boolean) {
        mowerShown = show
        if (show) {
            // The attach offset (-7, 90) is rotated by the same -162 that is used as the mower's
            // rotation.
            val delta = WorldPosition(-7f, 90f).rotate(-162f)
            rig.attach(0, 0, "mower", null, 0f, -1f, delta, WorldPosition(0f), 0f, -162f)
        } else {
            rig.detach("mower")
        }
    }

    /**
     * Queues the forgot_something intro ahead of the approach; buildActions calls this for one of
     * the five values of random.nextInt(5).
     */
    private fun queueIntro() {
        initRoute()
        if (movement.isActive() && !this.rig.isBusy()) {
            addAction(BaseScene.ResetAction())
        }
        addAction(HoldAction())
        addAction(PlayOnce("mini_scene/forgot_something"))
        addAction(ActorTask.Step(1))
        addAction(IdleBehavior())
        addAction(endAction())
        addAction(DelayAction(1000))
    }

    override fun loadResources() {
        super.loadResources()
        loadActor("mower", "animation", 1f)
    }

    override fun onDispose() {
        super.onDispose()
        eventBus.removeListenerFromAll(this)
        // Detaching the mower here leaves no attachment behind when the scene goes away.
        toggleMower(false)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.getType() == "rain") {
            rained = true
        }
    }

    override fun onEvent(e: EventBus.Event) {
        onRainEvent(e)
    }

    override fun pathFor(cur: String, next: String): Array<String>? {
        // From mow_finish2, only the two diagonal walks get a rotation path; any other next clip
        // returns null instead of the base path.
        if (cur == "mow/mow_finish2") {
            if (next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            }
        } else {
            return super.pathFor(cur, next)
        }
        return null
    }

    override fun buildActions() {
        // t lies between 0.4 and 0.6. For example, p0 minus p2 of (200, 50) with t of 0.5 gives an
        // offset of (100, 25).
        val t = 0.2f * random.nextFloat() + 0.4f
        val p0 = poses.point(0).position()
        val p2 = poses.point(2).position()
        val offset = p0.sub(p2).mul(t)
        // With flag 1, the actor is placed at pose 0 plus the offset at once and flag 2 is set;
        // otherwise he walks there with the mower shown.
        if (hasFlag(1)) {
            setPosition(0, offset.copy())
            setFlag(2)
        } else {
            if (random.nextInt(5) == 0) {
                queueIntro()
            }
            addAction(ShowMowerAction(true))
            initRoute()
            if (movement.isActive() && !this.rig.isBusy()) {
                addAction(BaseScene.ResetAction())
            }
            val moveAction = MoveAction(0, MoveAction.Mode.MOVE_OFFSET).apply {
                setOffset(WorldPosition(offset.copy()))
            }
            addAction(moveAction)
            addAction(ActorTask.Step(2))
        }

        super.buildActions()

        eventBus.addListener("rain", this)
    }

    override fun onTick(ms: Long) {
        super.onTick(ms)
    }

    override fun chooseActions() {
        // Mowing is detected from the clip on track 0, so any other clip leads to the
        // start-of-line branch.
        val mow = listOf("mow/mow").contains(spine.trackNames()[0])
        if (rained || elapsed() > 180) {
            addAction(PlayOnce("mow/mow_finish2"))
            addAction(ShowMowerAction(true))
            addAction(WaitAction(2))
            addAction(IdleBehavior())
            addAction(endAction())
            addAction(LeaveAction())
            return
        }
        // The chance of noSweat falls from 1 at progress 0 to 0 at progress 1; at progress 0.75 it
        // is sqrt(0.25), or 0.5. A true noSweat queues the mow_sweat clip.
        val noSweatProb = sqrt(1 - movement.progress().toDouble()).toFloat()
        val noSweat = random.nextFloat() < noSweatProb
        if (mow) {
            // dx is the travel since the current line began. Past 125 in either direction a new
            // line starts: for example, a begin of 300 and a body at 440 give dx of 140 and
            // Step(1).
            val dx = body.worldX - beginLinePosition.coords()[0]
            if (dx > 0 && abs(dx) > 125) {
                if (noSweat) addAction(PlayOnce("mow/mow_sweat"))
                addAction(ActorTask.Step(1))
                addAction(BeginLineAction())
                addAction(MowAction(150))
            } else if (dx < 0 && abs(dx) > 125) {
                if (noSweat) addAction(PlayOnce("mow/mow_sweat"))
                addAction(ActorTask.Step(2))
                addAction(BeginLineAction())
                addAction(MowAction(150))
            } else {
                // Within a line, mowing continues for 150, split into two halves around the sweat
                // clip when noSweat is true.
                if (noSweat) {
                    addAction(MowAction(75))
                    addAction(PlayOnce("mow/mow_sweat"))
                    addAction(MowAction(75))
                } else {
                    addAction(MowAction(150))
                }
            }
        } else {
            // A new line hides the mower before mow_start2 plays, and BeginLineAction records
            // where the line starts.
            addAction(ShowMowerAction(false))
            addAction(PlayOnce("mow/mow_start2"))
            addAction(BeginLineAction())
            if (noSweat) {
                addAction(MowAction(75))
                addAction(PlayOnce("mow/mow_sweat"))
                addAction(MowAction(75))
            } else {
                addAction(MowAction(150))
            }
        }
    }

    private inner class ShowMowerAction(val show: Boolean): BaseAction() {
        private val label = "showMower"
        override fun title(): String {
            return label
        }

        override fun start() {
            toggleMower(show)
            complete()
        }
    }

    private inner class BeginLineAction: BaseAction() {
        override val name = "beginLine"
        override fun title(): String {
            return name
        }

        override fun start() {
            // queuedPosition() at start time becomes the reference that chooseActions compares
            // body.worldX against.
            beginLinePosition = queuedPosition()
            complete()
        }
    }

    private inner class MowAction(val distance: Int): BaseAction() {
        private val label = "mows($distance)"
        override fun title(): String {
            return label
        }
        override fun update(dt: Float) {
            // Facing and speed scale are read every frame, so each step follows the current
            // direction and animation phase.
            val directionSign = DirectionUtil.sign(facing())
            val scale = spine.moveSpeed()
            // fixed speed while the mower stands still
            val speed = if (scale > 0) walker.speed() else 6f
            // The move is along x only, as scale times the direction sign; a scale of 0 gives a
            // zero offset.
            walker.move(WorldPosition(scale * directionSign, 0f), speed, dt)
            // Distance is measured from the position stored in start(): a start at 100 with
            // distance 150 completes at 250 or at -50.
            val dx = abs(body.worldX - mowStartPosition.coords()[0])
            // Rain or the 180 limit also ends the current stroke at once, so chooseActions can
            // then queue the finish.
            if (rained || elapsed() > 180 || dx >= distance) {
                complete()
            }
        }

        override fun start() {
            mowStartPosition = queuedPosition()
            val anim = "mow/mow"
            // mow/mow loops, so the action ends only through the checks in update.
            animator.playAnimation(0, anim, true)
        }
    }

    companion object {
        private fun computeMowSpeed(scene: GrandpaMowScene, animationName: String, frame: Float): Float {
            // checkNotNull throws IllegalStateException if track 0 has no current entry.
            val entry = checkNotNull(scene.skeleton.state.getCurrent(0))
            // The fractional part of the loop count gives the phase: for example, a trackTime of
            // 5.4 over a trackDuration of 2 is 2.7 loops, which is phase 0.7.
            val loops = entry.trackTime / entry.trackDuration
            val progress = loops % 1f
            // the mow animation only moves forward during the push phase
            return when (animationName) {
                "mow/mow" ->
                    if (0.59574467f <= progress && progress <= 0.85106385f) scene.spine.speedScale() * 0.4f
                    else 0f
                else -> Float.NaN
            }
        }
    }
}
