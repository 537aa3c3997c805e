/*
 * Runs a scene where the actor builds a snowman near pose 8 in three animated parts, after which
 * the finished snowman keeps blinking and turning its head. buildActions first looks among the
 * container's children for a snowman with the name loadResources assigns. Finding one either
 * finishes the scene at once or disposes the old snowman, depending on flag 2. Each
 * PlaySnowmanPartAction plays a part on the actor and the matching clip on the snowman. The last
 * part hands the snowman to the game and stores a build timestamp. snowmanAttached decides whether
 * onDispose destroys the snowman.
 */
package app.scenes.fishing

import action.Action as BaseAction
import action.IdleBehavior
import action.LeaveAction
import action.Walk as MoveAction
import action.Wait as WaitAction
import actors.Human
import geom.WorldPosition
import direction.DirectionUtil
import hash.NameHash as NameHashes
import rs.lib.mp.spine.SpineObject
import task.ActorTask
import util.RandomUtil as Rand
import kotlin.random.Random

class SnowmanScene(actor: Human): BaseScene("grandpa_snowman", actor) {
    private var snowmanAttached = false
    private var snowman: Human? = null
    private fun findSnowmanSpineObject(): SpineObject? {
        return snowman?.spine
    }

    /**
     * Called only after part_3 has finished.
     */
    private fun updateBuildTimestamp() {
        world.persistentData().setGmtTimestamp("snowman_build_timestamp")
    }

    override fun onDispose() {
        super.onDispose()
        // An attached snowman stays in the world, while one that is not attached is disposed along
        // with the scene.
        if (!snowmanAttached) {
            snowman?.dispose()
        }
    }

    override fun buildActions() {
        val snowmanHash = NameHashes.hash("snowman_spn")
        // A matching child that is not a Human gives null here, just as if none existed.
        this.snowman = container.children.firstOrNull { it.nameHash == snowmanHash } as? Human
        this.snowman?.let {
            // With flag 2, the old snowman is discarded and a new one is built; without it, the
            // scene finishes immediately and keeps that snowman.
            if (hasFlag(2)) {
                it.dispose()
                this.snowman = null
            } else {
                snowmanAttached = true
                finish()
                return
            }
        }
        val offset = WorldPosition(100f, -81f)
        // Flag 1 places the actor at pose 8 plus (100, -81) directly and sets flag 2; otherwise he
        // walks there.
        if (hasFlag(1)) {
            setPosition(8, offset)
            setFlag(2)
        } else {
            initRoute()
            if (movement.isActive() && !this.rig.isBusy()) {
                addAction(BaseScene.ResetAction())
            }
            val moveAction = MoveAction(8, MoveAction.Mode.MOVE_OFFSET).apply {
                setOffset(offset)
            }
            addAction(moveAction)
            addAction(ActorTask.Step(2))
        }
        addAction(WaitForAttachmentsAction())
        addAction(PlaySnowmanPartAction("part_1"))
        addAction(PlaySnowmanPartAction("part_2"))
        addAction(PlaySnowmanPartAction("part_3"))
        addAction(WaitAction(2))
        addAction(IdleBehavior())
        addAction(endAction())
        addAction(LeaveAction())
        skeleton.useCulling = false
    }

    override fun chooseActions() {
        // After the build sequence queued in buildActions, the only choice left is to leave.
        addAction(LeaveAction())
    }

    private inner class WaitForAttachmentsAction: BaseAction() {
        override val name = "waitAttachments"
        override fun title(): String {
            return name
        }

        override fun update(dt: Float) {
            val spineObj = findSnowmanSpineObject()
            // While snowman is null this check is false, so the action keeps waiting.
            if (spineObj?.isLoaded == true) {
                this.complete()
            }
        }
    }

    override fun loadResources() {
        super.loadResources()
        if (this.snowman == null) {
            // Blinking starts from the load callback, before any building; the name set next is
            // the one buildActions hashes to find this snowman.
            this.snowman = loadActor("snowman", "idle", 1f) {
                startBlinking(it)
            }
            this.snowman?.let {
                it.name = "snowman_spn"
            }
        }
    }

    private inner class PlaySnowmanPartAction(val animId: String): BaseAction() {
        private val label = "action($animId)"
        override fun title(): String {
            return label
        }

        override fun update(dt: Float) {
            advance(0, dt) {
                onPartFinished(this, this@SnowmanScene)
            }
        }

        override fun start() {
            // Clears all three components of the walker velocity before the part plays.
            val velocity = walker.velocity()
            velocity.values()[0] = 0f
            velocity.values()[1] = 0f
            velocity.values()[2] = 0f
            animator.playAnimation(0, "snowman/${animId}", false)
            snowman?.visible = true
            findSnowmanSpineObject()?.useCulling = false
            // The snowman is placed from pose 8, not from the actor: a pose at (500, 200) gives
            // worldX 590 and worldZ 120, with the actor's scale and the opposite direction.
            val pose = poses.point(8).position()
            snowman?.scale = body.scale
            snowman?.worldX = pose.coords()[0] + 90f
            snowman?.worldZ = pose.coords()[1] - 80f
            snowman?.direction = DirectionUtil.opposite(body.direction)
            // The snowman plays the bare part name, while the actor plays the same part under the
            // snowman/ prefix.
            findSnowmanSpineObject()?.setAnimation(0, animId, false)
        }
    }

    companion object {
        private fun startBlinking(human: Human) {
            startBlinking(human.spine)
        }

        fun startBlinking(spineObj: SpineObject) {
            // Each blink is queued on track 1 after a random delay of 1.5 to 8 and schedules the
            // next blink on completion, so blinks keep being rescheduled.
            val blinkDelay = Rand.range(1.5f, 8f)
            spineObj.state.addAnimation(1, "eye/blink", false, blinkDelay).runOnComplete {
                onBlinkDone(spineObj)
            }
        }

        private fun onBlinkDone(spineObj: SpineObject) {
            startBlinking(spineObj)
        }

        fun startHeadTurn(spineObj: SpineObject) {
            val delay = Rand.range(10f, 40f)
            // On track 2, one of the three values of nextInt(3) queues bucket after the 10 to 40
            // delay; otherwise the head alternates.
            val isBucket = Random.nextInt(3) == 0
            val animEntry = if (isBucket) {
                spineObj.state.addAnimation(2, "bucket", false, delay)
            } else {
                val current = spineObj.state.getCurrent(2)
                val trackAnimName = current?.animationName
                val anim = if (trackAnimName == "head/to_right") "head/to_left" else "head/to_right"
                // After a turn to the right, the head returns left within 1 to 6, while a turn to
                // the right waits the full 10 to 40.
                val turnDelay = if (trackAnimName == "head/to_right") {
                    Rand.range(1f, 6f)
                } else {
                    delay
                }
                spineObj.state.addAnimation(2, anim, false, turnDelay)
            }
            animEntry.runOnComplete {
                onHeadTurnDone(spineObj)
            }
        }

        private fun onHeadTurnDone(spineObj: SpineObject) {
            startHeadTurn(spineObj)
        }

        private fun onPartFinished(action: PlaySnowmanPartAction, scene: SnowmanScene) {
            // Only the last part hands over the snowman; checkNotNull throws if it has no spine
            // object, and snowmanAttached keeps onDispose from destroying it.
            if (action.animId == "part_3") {
                val snowman = checkNotNull(scene.findSnowmanSpineObject())
                startHeadTurn(snowman)
                scene.setFlag(2)
                scene.snowmanAttached = true
                scene.game.registerSnowman(scene.findSnowmanSpineObject())
                scene.updateBuildTimestamp()
            }
        }
    }
}
