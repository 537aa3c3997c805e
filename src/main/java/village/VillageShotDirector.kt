/*
 * Poses and scripts the village actors held by a VillageLife for fixed shots and seasonal tracks.
 * playShot freezes actors into still frames: each placement takes a numbered map node plus fixed
 * offsets, starts a non-looping animation, stops it, seeks to a set time and often tints the
 * spine. playTrack instead queues running tasks per season, then configures the music controller.
 * Every per-actor step is passed as a callback to that actor's whenLoaded rather than run
 * directly. The new-year shot also changes camera, light, horizon, slots and a global flag.
 */
package village

import actors.Human as SpineActor
import task.ActorIdleTask
import task.WalkToActorTask
import runtime.GameFlags
import cow.FarGrazeTask
import dog.FlockTask
import dog.FlowerTask
import dog.RestTask
import app.npc.grandma.InstantMilkTask
import app.npc.grandma.WalkTask
import rs.core.task.DelayTask
import app.scenes.fishing.AutumnTask
import app.scenes.fishing.FishingScene
import app.scenes.fishing.JumpTask
import app.scenes.fishing.RunThroughTask
import geom.WorldPosition
import grandpacore.GrandpaAssets as SlotNames
import horse.FarWalkTask
import color.ColorTransformUtil

/**
 * Holds no state of its own beyond the given life, which supplies actors, the node map, the loader
 * and the landscape.
 */
class VillageShotDirector(private val life: VillageLife) {

    /**
     * A custom getter, so it is read from life on every access.
     */
    val landscape get() = life.landscape

    /**
     * The actor state serves as the node map; nodes 0, 5, 8, 13, 18, 34 and 42 anchor every
     * placement below.
     */
    fun getWorldMap() = life.actorsState

    /**
     * Only two ids are recognised; any other id sets up nothing.
     */
    fun playShot(shotId: String) {
        if (shotId == "village_summer") {
            setupSummerScene()
        } else if (shotId == "village_new_year") {
            setupNewYearScene()
        }
    }

    fun playTrack(trackId: String) {

        // An unmatched id schedules no tasks but still reaches the music setup below.
        when(trackId) {
            "winter" -> scheduleWinterActions()
            "autumn" -> scheduleAutumnActions()
            "summer" -> scheduleSummerActions()
        }

        val musicCtrl = landscape.getStage().getEffects().getMusicController()
        // Music is enabled only for autumn, but speed, range and volume are set on every call,
        // even when it is disabled.
        musicCtrl.setEnabled(trackId == "autumn")
        musicCtrl.setSpeed(0.16f)
        musicCtrl.setRange(250f)
        musicCtrl.setVolume(0.5f)
    }

    private fun setupNewYearScene() {

        // A global flag; nothing in this class clears it again.
        GameFlags.shotMode = true

        // checkNotNull throws IllegalStateException if there is no snowman spine; the loader runs
        // only while it has no parent, and the second checkNotNull below throws if the parent is
        // still missing.
        val snowman = checkNotNull(life.snowmanSpine)
        if (snowman.parent == null) {
            life.loader.load(life.snowmanSpine)
        }

        landscape.context.settings.light.setLevel(0.25)
        landscape.context.tint.setColor(0x6C798A)

        // fix camera settings
        val cameraCtrl = landscape.getView().getCamera()
        // Focus x is 0.68 of the camera width; focus y is the height minus 100 times the view
        // scale, e.g. height 720 at scale 2 gives 520.
        cameraCtrl.focus = WorldPosition(cameraCtrl.getWidth() * 0.68f, cameraCtrl.getHeight() - 100 * landscape.getView().getScale())
        cameraCtrl.distance = 60f
        cameraCtrl.update()
        cameraCtrl.invalidate()

        life.tree.setVisible(false)

        // The snowman's playback is switched off, and its parent actor is turned to direction 2,
        // moved +40 on x, left at the same y and made inactive.
        snowman.setPlaying(false)
        val actor = checkNotNull(snowman.parent as SpineActor?)
        actor.setDirection(2)
        actor.setX(actor.getX() + 40)
        actor.setY(actor.getY() + 0)
        actor.setActive(false)

        // The tint is written into the requested transform, which is then set back on the snowman.
        val colorTransform = snowman.requestColorTransform()
        ColorTransformUtil.tint(colorTransform, 0x8085A3, 1f)
        snowman.setColorTransform(colorTransform)

        landscape.getHorizon().let {
            it.setStart(550f)
            it.setEnd(690f)
        }

        // hide all slots
        landscape.getActorList().getSlots().forEach {
            // Every slot is locked and hidden; the lock is never lifted here, and only slots 0, 2
            // and 3 are shown again below.
            it.content.apply {
                locked = true
                setShown(false)
            }
        }

        // unhide the ones used in the shot
        landscape.getActorList().getSlots()[0].let {
            (it.content.setShown(true))
        }
        // Slot 1 and any slot past 3 stay hidden.
        landscape.getActorList().getSlots()[2].let {
            (it.content.setShown(true))
        }
        landscape.getActorList().getSlots()[3].let {
            (it.content.setShown(true))
        }

        landscape.getBackground().setOffset(60f)

        // A new WorldPosition is built from node 0 before the offsets, e.g. a node at (300, 400)
        // gives (300, 450), the point both grandparents use.
        var pos = getWorldMap().getNode(0).getPosition()
        pos = WorldPosition(pos)
        pos.getCoords()[0] += 0f
        pos.getCoords()[1] += 50f
        // Both grandparents get the same grey tint, and placeWinterActor moves grandpa a further
        // 80 lower on x.
        life.grandpa.whenLoaded {
            placeWinterActor(pos, 0xB0B0B0, it)
        }
        life.grandma.whenLoaded {
            placeWinterHuman(pos, 0xB0B0B0, it)
        }
        life.dog.whenLoaded {
            placeHowlingDog(0xA9A48F, it)
        }
        life.cat.whenLoaded {
            placeSittingPet(0xA9A48F, it)
        }
    }

    /**
     * Writes one eight-value transform to every slot name from SlotNames before the skin switch,
     * then poses and tints the whole spine.
     */
    private fun placeWinterActor(pos: WorldPosition, color: Int, it: SpineActor) {
        val spine = it.getSpineObject()
        val slotNames = SlotNames.getNames()
        for (slot in slotNames) {
            spine.setSlotColorTransform(
                slot,
                floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
            )
        }
        it.getSpineObject().getSkeleton().setSkin("winter2")
        // Resets to the setup pose after setSkin so the new skin's attachments are applied before
        // the animation is set.
        spine.getSkeleton().setToSetupPose()
        it.setWorldX(pos.getCoords()[0] - 80)
        it.setWorldZ(pos.getCoords()[1])
        it.setDirection(2)
        // The animation is stopped and seeked to 124 / 30f, about 4.13, so it shows one still
        // pose.
        val trackEntry = spine.setAnimation(0, "patty_cake/confused", false)
        trackEntry.stop()
        trackEntry.setTrackTime(124 / 30f)

        // The tint is applied after the animation is set, using the colour passed in as color.
        val colorTransform = spine.requestColorTransform()
        ColorTransformUtil.tint(colorTransform, color, 1f)
        spine.setColorTransform(colorTransform)
    }

    /**
     * Same pose and tint as placeWinterActor, but without the slot reset or setup pose, at the
     * unshifted point and facing direction 1.
     */
    private fun placeWinterHuman(pos: WorldPosition, color: Int, it: SpineActor) {
        it.getSpineObject().getSkeleton().setSkin("winter")
        it.setWorldX(pos.getCoords()[0])
        it.setWorldZ(pos.getCoords()[1])
        it.setDirection(1)
        val spine = it.getSpineObject()
        val trackEntry = spine.setAnimation(0, "patty_cake/confused", false)
        trackEntry.stop()
        trackEntry.setTrackTime(124 / 30f)

        val colorTransform = spine.requestColorTransform()
        ColorTransformUtil.tint(colorTransform, color, 1f)
        spine.setColorTransform(colorTransform)
    }

    private fun placeHowlingDog(color: Int, it: SpineActor) {
        // Placed at node 13 shifted -90 on x and -540 on z, then frozen at 56 / 30f, about 1.87,
        // into the howl animation.
        val nodePos = getWorldMap().getNode(13).getPosition()
        it.setWorldX(nodePos.getCoords()[0] - 90)
        it.setWorldZ(nodePos.getCoords()[1] - 540)
        it.setVisible(true)
        it.setDirection(1)
        val spine = it.getSpineObject()
        val trackEntry = spine.setAnimation(0, "idle/howls", false)
        trackEntry.stop()
        trackEntry.setTrackTime(56 / 30f)

        val colorTransform = spine.requestColorTransform()
        ColorTransformUtil.tint(colorTransform, color, 1f)
        spine.setColorTransform(colorTransform)
    }

    private fun placeSittingPet(color: Int, it: SpineActor) {
        // Uses node 0 directly with -140 on x and +50 on z, so it sits beside the grandparents'
        // point.
        val nodePos = getWorldMap().getNode(0).getPosition()
        it.setWorldX(nodePos.getCoords()[0] - 140)
        it.setWorldZ(nodePos.getCoords()[1] + 50)
        it.setDirection(2)
        val spine = it.getSpineObject()
        val trackEntry = spine.setAnimation(0, "sit/sit_lick_front_start", false)
        trackEntry.stop()
        // 0 / 30f is 0, so the pose is the animation's first frame.
        trackEntry.setTrackTime(0 / 30f)

        val colorTransform = spine.requestColorTransform()
        ColorTransformUtil.tint(colorTransform, color, 1f)
        spine.setColorTransform(colorTransform)
    }

    /**
     * The summer shot poses five actors with no tint, camera or slot changes.
     */
    private fun setupSummerScene() {
        life.grandpa.whenLoaded {
            placeSleepingOnBench(it)
        }
        life.grandma.whenLoaded {
            placeBenchIdle(it)
        }
        life.dog.whenLoaded {
            placeLyingActor(it)
        }
        life.cat.whenLoaded {
            placeTreeActor(it)
        }
        life.cow.whenLoaded {
            placeGrazingActor(it)
        }
    }

    private fun placeSleepingOnBench(it: SpineActor) {
        val nodePos = getWorldMap().getNode(34).getPosition()
        // Both bench actors use node 34 plus a per-actor x offset from the bench controller, so
        // each gets its own place, and z is the node's plus 65.
        it.setWorldX(nodePos.getCoords()[0] + life.benchController.getOffsetX(it))
        it.setWorldZ(nodePos.getCoords()[1] + 65)
        it.setVisible(true)
        it.setDirection(1)
        val track = it.getSpineObject().setAnimation(0, "bench/bench_sleep_start", false)
        track.stop()
        // 60 / 30f is 2, so the pose is two units into the sleep-start animation.
        track.setTrackTime(60 / 30f)
    }

    private fun placeBenchIdle(it: SpineActor) {
        val nodePos = getWorldMap().getNode(34).getPosition()
        it.setWorldX(nodePos.getCoords()[0] + life.benchController.getOffsetX(it))
        it.setWorldZ(nodePos.getCoords()[1] + 65)
        it.setVisible(true)
        it.setDirection(1)
        val track = it.getSpineObject().setAnimation(0, "bench/idle", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun placeLyingActor(it: SpineActor) {
        // Placed +180 on x from node 5, keeping its z.
        val flowersPos = getWorldMap().getNode(5).getPosition()
        it.setWorldX(flowersPos.getCoords()[0] + 180)
        it.setWorldZ(flowersPos.getCoords()[1])
        it.setVisible(true)
        it.setDirection(1)
        val track = it.getSpineObject().setAnimation(0, "idle/lie_default", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun placeTreeActor(it: SpineActor) {
        val treeNode = getWorldMap().getNode(8).getPosition()
        // Placed exactly at node 8 with no offset.
        it.setWorldPositionXZ(treeNode)
        it.setVisible(true)
        it.setDirection(2)
        val track = it.getSpineObject().setAnimation(0, "idle/tree_idle", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun placeGrazingActor(it: SpineActor) {
        val pos = getWorldMap().getNode(42).getPosition()
        it.setWorldX(pos.getCoords()[0] + 150)
        it.setWorldZ(pos.getCoords()[1])
        it.setVisible(true)
        it.setDirection(1)

        val spine = it.getSpineObject()
        val colorTransform = spine.requestColorTransform()
        // Unlike the tints elsewhere, the transform is filled by the colour helper from the
        // actor's distance and the "ground" key, then applied with applyColorTransform instead of
        // being passed to setColorTransform.
        landscape.getView().getColorHelper().applyLight(colorTransform, it.getDistanceMeters(), "ground")
        spine.applyColorTransform()

        val track = spine.setAnimation(0, "pasture/default_head_pinching_grass", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    /**
     * Summer starts tasks for four actors; the cat gets none.
     */
    private fun scheduleSummerActions() {
        life.grandpa.whenLoaded {
            giveGoldenFish(it)
        }
        life.grandma.whenLoaded {
            addWalkTask(it)
        }
        life.dog.whenLoaded {
            addFlowerTask(it)
        }
        life.cow.whenLoaded {
            addFarGrazeTask(it)
        }
    }

    private fun giveGoldenFish(it: SpineActor) {
        // The prop is set before the fishing scene is run, in mode 1 with fish type "goldenFish".
        life.grandpa.setProp("naked_flowers")
        val fishing = FishingScene(life.grandpa)
        fishing.setMode(1)
        fishing.fishType = "goldenFish"
        life.grandpa.runTask(fishing)
    }

    private fun addWalkTask(it: SpineActor) {
        // Starts a mode-1 WalkTask with index 0 on grandma.
        val walkTask = WalkTask(life.grandma, 0)
        walkTask.setMode(1)
        life.grandma.runTask(walkTask)
    }

    private fun addFlowerTask(it: SpineActor) {
        // Repositions the actor at node 18 shifted -180 on x and -10 on z before FlowerTask starts
        // on the dog.
        val posNode = life.actorsState.getNode(18).getPosition()
        it.setWorldX(posNode.getCoords()[0] - 180)
        it.setWorldZ(posNode.getCoords()[1] - 10)
        it.setVisible(true)
        it.setDirection(2)

        val flowerTask = FlowerTask(life.dog)
        life.dog.runTask(flowerTask)
    }

    private fun addFarGrazeTask(it: SpineActor) {
        // FarGrazeTask takes index 0 and the "far_graze" mode before it is run.
        val task = FarGrazeTask(life.cow, 0)
        task.setGrazeMode("far_graze")
        life.cow.runTask(task)
    }

    private fun scheduleWinterActions() {
        life.grandpa.whenLoaded {
            scheduleRunThrough(it)
        }
        life.grandma.whenLoaded {
            setActorSpeedDefault(it)
        }
        life.dog.whenLoaded {
            addRestTask(it)
        }
        life.cat.whenLoaded {
            addHumanTask(it)
        }
        life.horse.whenLoaded {
            addFarWalkTask(it)
        }
    }

    private fun scheduleRunThrough(actor: SpineActor) {
        val runThrough = RunThroughTask(actor)
        runThrough.setMode(1)
        runThrough.setRouteName("run_through")

        // The timer starts before the run-through task is queued, so its delay of 1800 + 900 =
        // 2700 counts from this call; when it finishes it runs a mode-1 "jump" JumpTask on
        // grandpa.
        val jumpStartTimer = DelayTask(1800L+900L)
        jumpStartTimer.setOnFinishCallbackFun {
            val jumpTask = JumpTask(actor)
            jumpTask.setMode(1)
            jumpTask.setActionName("jump")
            life.grandpa.runTask(jumpTask)
        }
        jumpStartTimer.start()

        life.grandpa.runTask(runThrough)
    }

    /**
     * Only sets grandma's activity to 3; no task is queued for her in winter.
     */
    private fun setActorSpeedDefault(it: SpineActor) {
        life.grandma.setActivity(3)
    }

    private fun addRestTask(it: SpineActor) {
        // RestTask on the dog gets 0L as its second argument.
        val restTask = RestTask(life.dog, 0L)
        life.dog.runTask(restTask)
    }

    private fun addHumanTask(it: SpineActor) {
        // The cat runs an ActorIdleTask built from its own actor.
        life.cat.runTask(ActorIdleTask(it))
    }

    private fun addFarWalkTask(it: SpineActor) {
        // FarWalkTask takes 6 and the "far_walk" mode before it is run.
        val task = FarWalkTask(life.horse, 6)
        task.setWalkMode("far_walk")
        life.horse.runTask(task)
    }

    private fun scheduleAutumnActions() {
        life.grandpa.whenLoaded {
            placeAutumnActor(it)
        }
        life.cow.whenLoaded {
            scheduleInstantMilk(it)
        }
        life.cat.whenLoaded {
            queueActorTask(it)
        }
        life.dog.whenLoaded {
            queueFlockTask(it)
        }
    }

    private fun placeAutumnActor(it: SpineActor) {
        // Grandpa's state is reset before the mode-1 "autumn" AutumnTask is run.
        life.grandpa.resetState()

        val autumnTask = AutumnTask(life.grandpa, 1)
        autumnTask.setMode(1)
        autumnTask.setScenario("autumn")
        life.grandpa.runTask(autumnTask)
    }

    private fun scheduleInstantMilk(it: SpineActor) {
        // The milk task waits for the cow's callback and then grandma's; inside, it refers to
        // grandma's actor, so the cow's actor only decides when this is registered.
        life.grandma.whenLoaded {
            giveInstantMilk(it)
        }
    }

    private fun giveInstantMilk(it: SpineActor) {
        val instantMilkTask = InstantMilkTask(life.grandma)
        instantMilkTask.setScriptName("instant_milk")
        // The task on grandma uses script "instant_milk" and mode 3.
        instantMilkTask.setMode(3)
        life.grandma.runTask(instantMilkTask)
    }

    private fun queueActorTask(it: SpineActor) {
        // The cat runs a WalkToActorTask built from its own actor.
        life.cat.runTask(WalkToActorTask(it))
    }

    private fun queueFlockTask(it: SpineActor) {
        // FlockTask is built from life.dog and run on it.
        life.dog.runTask(FlockTask(life.dog))
    }
}
