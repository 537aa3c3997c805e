/*
 * Creates the village's Spine-based props and characters and puts them into the scene. The load*
 * methods build a SpineLoadTask over the shared grandpa archive. Its finish callback passes the
 * loaded object to the caller only when the task succeeded and was not cancelled. None of these
 * methods starts the task it returns. The caller then hands the object to the matching create*
 * method, which places it at a spot from life.actorsState, applies the current season's skin where
 * needed and adds it to the scene. The actor factories set up sound events, skins and shadow tints
 * in their loader callbacks. Everything shared (scene, renderer, cache, shadow colour, ticker) is
 * read from the VillageLife on each access.
 */
package village

import grandma.Grandma
import app.scenes.fishing.Grandpa
import app.scenes.fishing.SnowmanScene
import actors.Human
import skeleton.ActorScript
import skeleton.SkeletonActor
import runtime.Debug as DebugFlags
import cow.ShadowActor
import dog.Dog
import orangetree.OrangeTree
import horse.GreyHorse
import reset.ResetActor
import tractor.TractorActor
import geom.WorldPosition
import color.ColorTransformUtil
import landscape.LandscapeView as DisplayObjectFactory
import timer.Ticker
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.TraceLine
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Holds no state of its own; every getter below goes back to life, so values that change on life
 * are picked up on the next call.
 */
class DecorFactory(private val life: VillageLife) {
    private val scene: Container
        get() = life.scene

    /**
     * Rebuilt on every access from the context's assets path; every load* method reads from this
     * one archive with the skeleton set name "grandpa".
     */
    private val grandpaPath: String
        get() = gameContext.assetsPath() + "/grandpa.zip"

    private val gameContext: VillageLandscapeContext
        get() = life.villageLandscape

    private val factory: DisplayObjectFactory
        get() = gameContext.camera

    /**
     * Listener for a task's finish signal that forwards the loaded object only on success without
     * cancellation; checkNotNull throws IllegalStateException if a successful task still has no
     * object.
     */
    private class LoadCallback(private val task: SpineLoadTask, private val onLoaded: (Any?)->Unit) : EventListener<TaskEvent> {
        fun handleLoaded(e: TaskEvent) {
            if (!this.task.isCancelled() && this.task.isSuccess()) {
                val obj = checkNotNull(this.task.getObj())
                onLoaded(obj)
            }
        }

        override fun onEvent(event: TaskEvent) {
            handleLoaded(event)
        }
    }

    /**
     * Unlike the other loaders, registers a LoadCallback on onFinishSignal instead of using
     * setOnFinishCallbackFun; the success-and-not-cancelled check is the same.
     */
    public fun loadDoor(onLoaded: (Any?)->Unit): SpineLoadTask {
        val task = SpineLoadTask(gameContext.getRenderer(), gameContext.spineCache(), grandpaPath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.add(LoadCallback(task, onLoaded))
        return task
    }

    /**
     * Replaces grandpa's load-finished hook. After loading, grandpa is always started; the
     * indicator bar below is built only in debug, non-production runs.
     */
    public fun attachMoodIndicator() {
        life.grandpa.setOnLoadFinished {
            val grandpa = life.grandpa
            grandpa.start()
            // Leaves the hook right after start() when debugging is off or the build is
            // production, so no indicator nodes are made.
            if (!DebugFlags.enabled || DebugFlags.production) {
                return@setOnLoadFinished
            }
            val container = ColorRect()
            container.setWidth(100f)
            container.setHeight(5f)
            container.setX(-50f)
            // Puts the bar above the hit area; for a hit rect 100 high, y = 100 * -1.3 = -130.
            // With no hit rect the height counts as 0 and the bar sits at y = 0.
            container.setY((grandpa.getHitRect()?.getHeight() ?: 0f) * -1.3f)
            // redValue is (0 * 255) = 0, so red, green and blue are all 0 and the packed colour (r
            // << 16 | g << 8 | b) is 0x000000, a black background.
            val redValue = (0.0f * 255).toInt()
            val red = Math.min(redValue, 255)
            val green = Math.min(redValue, 255)
            val blue = Math.min(redValue, 255)
            container.setColor(red shl 16 or (green shl 8) or blue)
            // it is the object passed to the load-finished hook; the bar is added as its child, so
            // it moves with the character.
            it.addChild(container)
            // A white fill the same size as the background at local (0, 0), so it covers the bar
            // fully. It is named so it can be found by name.
            val indicator = ColorRect()
            indicator.setName("mood_indicator")
            indicator.setWidth(container.getWidth())
            indicator.setHeight(container.getHeight())
            indicator.setX(0f)
            indicator.setY(0f)
            indicator.setColor(0xFFFFFF)
            container.addChild(indicator)
            // The whole bar, fill included, is hidden when it is made.
            container.setVisible(false)
        }
    }

    /**
     * Returns the actor at once, hidden, before loading ends. The skeleton file list holds one
     * entry, skeletonName + ".skel". Scale and default animation are set now and take effect once
     * the data is loaded.
     */
    public fun createSpineActor(fileName: String, skeletonName: String, atlasName: String, defAnimation: String, actorScale: Float, onLoaded: (Human)->Unit): Human {
        val actor: Human = Human(factory)
        actor.setVisible(false)
        actor.setName(skeletonName)
        actor.setSkeletonFile(fileName)
        actor.setAtlasFile(atlasName)
        actor.setSkeletonFiles(arrayOf(skeletonName + ".skel"))
        actor.playAnimation(defAnimation)
        actor.setScale(actorScale)
        actor.setOnLoadFinished {
            // If life was disposed while loading, the caller is not called back and the actor is
            // never added to the scene.
            if (!life.isDisposed) {
                // The callback runs before addChild, so the caller can configure the actor before
                // it joins the scene.
                onLoaded(actor)
                scene.addChild(actor)
            }
        }
        return actor
    }

    public fun loadSnowman(onLoaded: (Any?)->Unit): SpineLoadTask {
        val snowman = SpineLoadTask(gameContext.getRenderer(), gameContext.spineCache(), grandpaPath, "grandpa", arrayOf("snowman.skel"))
        snowman.setOnFinishCallbackFun {
            // Passes getObj() through unchecked, so onLoaded takes a nullable value here, unlike
            // loadTree.
            if (!snowman.isCancelled() && snowman.isSuccess()) {
                onLoaded(snowman.getObj())
            }
        }
        return snowman
    }

    public fun loadWoodLog(onLoaded: (Any?)->Unit): SpineLoadTask {
        val woodLog = SpineLoadTask(gameContext.getRenderer(), gameContext.spineCache(), grandpaPath, "grandpa", arrayOf("wood_log.skel"))
        woodLog.setOnFinishCallbackFun {
            // Early return when cancelled or failed; onLoaded is not called at all in that case.
            if (woodLog.isCancelled() || !woodLog.isSuccess()) {
                return@setOnFinishCallbackFun
            }
            val obj = woodLog.getObj()
            onLoaded(obj)
        }
        return woodLog
    }

    public fun loadTree(onLoaded: (Any?)->Unit): SpineLoadTask {
        val tree = SpineLoadTask(gameContext.getRenderer(), gameContext.spineCache(), grandpaPath, "grandpa", arrayOf("tree.skel"))
        tree.setOnFinishCallbackFun {
            if (tree.isCancelled() || !tree.isSuccess()) {
                return@setOnFinishCallbackFun
            }
            // requireNotNull throws IllegalArgumentException if a successful task has no object,
            // so the event setup below never runs on null.
            val obj = requireNotNull(tree.getObj())
            // Attaches "snd" events to the tree's own kick and shake animations. Each
            // shake_apple_tree_mega2 time sits one unit before a shake_apple_tree_mega time
            // (69/70, 79/80 … 116/117).
            val stateData = obj.getStateData()
            stateData.addEvent("kick_apple_tree", 57, "snd")
            stateData.addEvent("shake_apple_tree", 63, "snd")
            stateData.addEvent("shake_apple_tree_mega", 70, "snd")
            stateData.addEvent("shake_apple_tree_mega", 80, "snd")
            stateData.addEvent("shake_apple_tree_mega", 90, "snd")
            stateData.addEvent("shake_apple_tree_mega", 100, "snd")
            stateData.addEvent("shake_apple_tree_mega", 112, "snd")
            stateData.addEvent("shake_apple_tree_mega", 117, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 69, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 79, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 89, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 99, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 111, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 116, "snd")
            // Same object as obj above, now carrying the added events.
            onLoaded(tree.getObj())
        }
        return tree
    }

    public fun loadTreeAdd(onLoaded: (Any?)->Unit): SpineLoadTask {
        val treeAdd = SpineLoadTask(gameContext.getRenderer(), gameContext.spineCache(), grandpaPath, "grandpa", arrayOf("tree_add.skel"))
        treeAdd.setOnFinishCallbackFun {
            if (!treeAdd.isCancelled() && treeAdd.isSuccess()) {
                onLoaded(treeAdd.getObj())
            }
        }
        return treeAdd
    }

    public fun loadWell(onLoaded: (Any?)->Unit): SpineLoadTask {
        val well = SpineLoadTask(gameContext.getRenderer(), gameContext.spineCache(), grandpaPath, "grandpa", arrayOf("well.skel"))
        well.setOnFinishCallbackFun {
            if (!well.isCancelled() && well.isSuccess()) {
                onLoaded(well.getObj())
            }
        }
        return well
    }

    public fun applyShadow(actor: Human) {
        // Tints the attachment named "shadow" with the village shadow colour; the skeleton must
        // have that attachment.
        actor.spine.setAttachmentColor("shadow", life.shadowColor)
    }

    /**
     * Tints both cart shadow attachments with the same shadow colour.
     */
    public fun applyCartShadow(actor: Human) {
        val spine = actor.spine
        spine.setAttachmentColor("shadow_cart", life.shadowColor)
        spine.setAttachmentColor("shadow_cart2", life.shadowColor)
    }

    public fun createSnowman(snowman: SpineObject?) {
        // A null snowman, for example from a failed or empty loadSnowman result, makes this do
        // nothing.
        snowman ?: return
        // Spot 8 is the tree's spot; the snowman is offset from it by WorldPosition(90, -80).
        val position = life.actorsState.spot(8).position.plus(WorldPosition(90f, -80f))
        val actor = Human(factory, snowman)
        actor.setName("snowman_spn")
        actor.playAnimation("idle")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setLayer(1)
        actor.setWorldX(position.coords[0])
        actor.setWorldY(0f)
        // The position's second coordinate becomes world Z. The +1 nudges its depth order relative
        // to the tree, which sits at the spot's exact Z.
        actor.setWorldZ(position.coords[1] + 1f)
        actor.start()
        scene.addChild(actor)
        val season = gameContext.getContext().config.seasonInfo.seasonName()
        // Made and added in every season, but shown only when the season name is "winter".
        val active = season == "winter"
        actor.setVisible(active)
        // A default mix of 0 makes animation changes snap with no crossfade.
        snowman.setDefaultMix(0f)
        snowman.setPlaying(true)
        SnowmanScene.startBlinking(snowman)
        SnowmanScene.startHeadTurn(snowman)
    }

    public fun createStump(stumpObj: SpineObject) {
        val season = gameContext.getContext().config.seasonInfo.seasonName()
        // The skin name is the season name, so the skeleton needs one skin per season.
        // setToSetupPose resets bones and slots so the pose matches the new skin.
        stumpObj.getSkeleton().setSkin(season)
        stumpObj.getSkeleton().setToSetupPose()
        stumpObj.getState().setAnimation(0, "animation", true)
        // Spot 35; Z gets +2 like the well at spot 33.
        val stumpPoint = life.actorsState.spot(35).position
        val actor = Human(factory, stumpObj)
        actor.playAnimation("animation")
        actor.setName("stump_spn")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(stumpPoint.coords[0])
        actor.setWorldY(0f)
        actor.setWorldZ(stumpPoint.coords[1] + 2f)
        actor.start()
        scene.addChild(actor)
    }

    /**
     * Returns the actor so the caller can keep driving the tree's animations; the other prop
     * create methods return nothing.
     */
    public fun createTree(treeObj: SpineObject): Human {
        val treePoint = life.actorsState.spot(8).position
        val actor = Human(factory, treeObj)
        actor.setName("tree_spn")
        actor.playAnimation("idle")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(treePoint.coords[0])
        actor.setWorldZ(treePoint.coords[1])
        actor.start()
        scene.addChild(actor)
        val season = gameContext.getContext().config.seasonInfo.seasonName()
        // A 0.25 default mix crossfades between tree animations, unlike the 0 used for the snowman
        // and tree_add.
        treeObj.setDefaultMix(0.25f)
        treeObj.setPlaying(true)
        treeObj.getSkeleton().setSkin(season)
        treeObj.getSkeleton().setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", life.shadowColor)
        treeObj.getState().setAnimation(0, "idle", true)
        // A second track plays idle_storm over idle at alpha 0, so it has no visible effect until
        // its alpha is raised.
        treeObj.getState().setAnimation(1, "idle_storm", true).setAlpha(0f)
        treeObj.setAttachment("swing", "")
        treeObj.setAttachment("swing2", "")
        return actor
    }

    /**
     * Shares spot 8 with the tree at Z + 1 so the two line up in the same place.
     */
    public fun createTreeAdd(spineObject: SpineObject) {
        val treePoint = life.actorsState.spot(8).position
        val actor = Human(factory, spineObject)
        actor.setName("tree_add_spn")
        actor.playAnimation("storm_leaf")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(treePoint.coords[0])
        actor.setWorldY(0f)
        actor.setWorldZ(treePoint.coords[1] + 1f)
        actor.start()
        scene.addChild(actor)
        val season = gameContext.getContext().config.seasonInfo.seasonName()
        // Shown only in autumn and winter; the actor is still created and added in other seasons.
        actor.setVisible(listOf("autumn", "winter").contains(season))
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        // Culling is turned off for this object only, so it is drawn even when its bounds fall
        // outside the view.
        spineObject.setUseCulling(false)
    }

    public fun createWell(wellObj: SpineObject) {
        val season = gameContext.getContext().config.seasonInfo.seasonName()
        wellObj.getSkeleton().setSkin(season)
        wellObj.getSkeleton().setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        // Spot 33; like the stump, Z gets +2 and the skin follows the season.
        val wellPoint = life.actorsState.spot(33).position
        val actor = Human(factory, wellObj)
        actor.setName("well_spn")
        actor.playAnimation("animation")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.setWorldX(wellPoint.coords[0])
        actor.setWorldY(0f)
        actor.setWorldZ(wellPoint.coords[1] + 2f)
        actor.start()
        scene.addChild(actor)
    }

    /**
     * Placed at fixed world coordinates (-54, 0, 326), the same as the dog, not at an actorsState
     * spot. The "orange" skin is set when loading ends, just before it is added.
     */
    public fun createOrangeTree(): OrangeTree {
        val orangeTree = OrangeTree(factory)
        orangeTree.setWorldX(-54f)
        orangeTree.setWorldY(0f)
        orangeTree.setWorldZ(326f)
        orangeTree.setTicker(ticker)
        orangeTree.loader.onLoaded {
            it.spine.getSkeleton().setSkin("orange")
            scene.addChild(it)
        }
        return orangeTree
    }

    /**
     * The skeleton file is skel + ".skel". On load the "circle" attachment gets the shadow tint,
     * the actor joins the scene, and only then does its ActorScript start.
     */
    public fun createSkeletonActor(skel: String): Human {
        val actor = SkeletonActor(factory)
        actor.setSkeletonFiles(arrayOf("$skel.skel"))
        actor.loader.onLoaded {
            it.spine.setAttachmentColor("circle", life.shadowColor)
            scene.addChild(it)
            actor.runScript(ActorScript(actor))
        }
        return actor
    }

    public fun createShadowActor(): ShadowActor {
        // Made hidden and driven by the app ticker. On load it gets its shadow tint and is started
        // before it is added to the scene.
        val cow = ShadowActor(factory)
        cow.setVisible(false)
        cow.setTicker(life.app.ticker)
        cow.loader.onLoaded {
            cow.spine.setAttachmentColor("shadow", life.shadowColor)
            cow.start()
            scene.addChild(it)
        }
        // The prepare step adds the moo sound events to the idle animations' state data.
        cow.loader.onPrepared {
            val spine = it.spine
            val data = spine.getStateData()
            //cow sounds
            data.addEvent("idle/moo_1", 25, "snd")
            data.addEvent("idle/moo_2_big", 60, "snd")
        }
        return cow
    }

    public fun createDogActor(): Dog {
        val dog = Dog(factory)
        dog.setWorldX(-54f)
        dog.setWorldY(0f)
        dog.setWorldZ(326f)
        dog.setTicker(ticker)
        dog.loader.onLoaded {
            val spine = it.spine
            // The dog's shadow is tinted through a slot colour transform built from the shadow
            // colour, not through setAttachmentColor. The dog stays hidden after it is added.
            spine.setSlotColorTransform("Dog_profile-sausage_1", ColorTransformUtil.brightnessTransform(.0f))
            spine.setSlotColorTransform("Shadow", ColorTransformUtil.tintTransform(life.shadowColor))
            it.setVisible(false)
            scene.addChild(it)
        }
        return dog
    }

    public fun createRussianActor(): Grandma {
        // Uses gameContext.camera directly; that is the same object the factory getter returns.
        // Its prepare hook is empty.
        val grandma = Grandma(gameContext.camera)
        grandma.setVisible(false)
        grandma.setTicker(life.app.ticker)
        grandma.loader.onPrepared {
        }
        grandma.loader.onLoaded {
            val spine = it.spine
            spine.getSkeleton().setSkin("russian")
            spine.setAttachmentColor("shadow", life.shadowColor)
            scene.addChild(it)
            // A debug trace line is added or removed according to the context's trace setting at
            // load time.
            setTraceEnabled(grandma, gameContext.isTraceEnabled())
        }
        return grandma
    }

    public fun createWoodcutterActor(): Grandpa {
        val grandpa = Grandpa(factory)
        grandpa.loader.onPrepared {
            val data = it.spine.getStateData()
            // Sound events for grandpa's many animations, all registered at prepare time. The
            // digging and patty-cake groups are split into the helpers below.
            data.addEvent("woodcutter/choop_wood", 160, "snd")
            data.addEvent("woodcutter/choop_wood_fail", 99, "snd")
            data.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
            data.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
            data.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
            data.addEvent("apple/shake_apple_tree", 16, "snd")
            data.addEvent("apple/shake_apple_tree", 39, "snd")
            data.addEvent("apple/shake_apple_tree", 62, "snd")
            data.addEvent("apple/shake_apple_tree", 82, "snd")
            data.addEvent("apple/shake_apple_tree_mega", 30, "snd")
            addPattyCakeEvents(data)
            addDigEvents(data)
            addDigHoleEvents(data)
            addThrowOutShovelEvents(data)
            addHoleShovelEvents(data)
            data.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        }
        grandpa.loader.onLoaded {
            val spine = grandpa.spine
            // Grandpa uses the "holiday" skin. Three slots get brightness transforms, the glare
            // attachment takes the shadow colour, and he is started before he joins the scene.
            spine.getSkeleton().setSkin("holiday")
            spine.setSlotColorTransform("hat", ColorTransformUtil.brightnessTransform(0f))
            spine.setSlotColorTransform("hat_1", ColorTransformUtil.brightnessTransform(0f))
            spine.setSlotColorTransform("wite", ColorTransformUtil.brightnessTransform(0f))
            spine.setAttachmentColor("fx_0003_glare_1", life.shadowColor)
            it.start()
            scene.addChild(it)
            setTraceEnabled(grandpa, gameContext.isTraceEnabled())
        }
        return grandpa
    }

    public fun createGreyHorseActor(): GreyHorse {
        val horse = GreyHorse(factory)
        horse.setTicker(ticker)
        horse.loader.onLoaded {
            val spine = horse.spine
            // The "grey" skin and shadow tint are set before the horse starts and is added.
            spine.getSkeleton().setSkin("grey")
            spine.setAttachmentColor("shadow_horse", life.shadowColor)
            horse.start()
            scene.addChild(it)
        }
        return horse
    }

    public fun createResetActor(): ResetActor {
        val reset = ResetActor(factory)
        reset.setVisible(false)
        reset.setTicker(ticker)
        reset.loader.onLoaded {
            val spine = reset.spine
            // Playback is switched on, then every track is cleared and emptied with a 0 mix and
            // the skeleton is reset to setup pose. It joins the scene hidden, at rest, with no
            // animation running.
            spine.setPlaying(true)
            spine.getState().clearTracks()
            spine.getState().setEmptyAnimations(0f)
            spine.getSkeleton().setToSetupPose()
            it.setVisible(false)
            scene.addChild(it)
        }
        return reset
    }

    public fun createTractorActor(): TractorActor {
        val tractor = TractorActor(factory)
        tractor.setTicker(ticker)
        tractor.loader.onLoaded {
            // Only the shadow tint is set; the tractor is not started here.
            it.spine.setAttachmentColor("shadow_tractor", life.shadowColor)
            scene.addChild(it)
        }
        return tractor
    }

    private fun addPattyCakeEvents(data: SpineAnimationData) {
        // Claps in default alternate single and double. consolation2 gets one "after_candy_pass"
        // event at 300.
        data.addEvent("patty_cake/default", 5, "clap")
        data.addEvent("patty_cake/default", 22, "clap_double")
        data.addEvent("patty_cake/default", 40, "clap")
        data.addEvent("patty_cake/default", 56, "clap_double")
        data.addEvent("patty_cake/default", 72, "clap")
        data.addEvent("patty_cake/default", 92, "clap_double")
        data.addEvent("patty_cake/confused", 20, "clap_double")
        data.addEvent("patty_cake/confused", 34, "clap")
        data.addEvent("patty_cake/confused", 50, "clap_double")
        data.addEvent("patty_cake/confused", 61, "clap_double")
        data.addEvent("patty_cake/confused", 72, "clap")
        data.addEvent("patty_cake/confused", 95, "clap")
        data.addEvent("patty_cake/confused", 111, "clap")
        data.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addThrowOutShovelEvents(data: SpineAnimationData) {
        data.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        data.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addDigEvents(data: SpineAnimationData) {
        // One dig cycle: a spade tick at 20, then a ground drop at 50.
        data.addEvent("diging/dig", 20, "snd_spade_tick")
        data.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addDigHoleEvents(data: SpineAnimationData) {
        // Start times of the repeated cycles inside dig_hole. Each cycle gets the same +20 tick
        // and +50 drop as addDigEvents. For example, start 144 gives events at 164 and 194; the
        // nine starts give 18 events.
        val cycleStarts = arrayOf<Int>(0, 0 + 70, 0 + 144, 0 + 214, 0 + 286, 0 + 363, 0 + 438, 0 + 525, 0 + 615)
        var i = 0
        while (i < cycleStarts.size) {
            val time = cycleStarts[i]
            data.addEvent("diging/dig_hole", time + 20, "snd_spade_tick")
            data.addEvent("diging/dig_hole", time + 50, "snd_ground_drop")
            i++
        }
    }

    private fun addHoleShovelEvents(data: SpineAnimationData) {
        // The event name joins to "snd_ru/hoo" and fires twice, at 30 and 60.
        data.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        data.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    /**
     * Public ticker taken from the app, used by most actor factories; some read life.app.ticker
     * directly, which is the same value.
     */
    val ticker: Ticker
        get() = life.app.ticker

    private fun setTraceEnabled(actor: Human, value: Boolean) {
        // Parsed as (actor.trace != null) == value, so nothing happens when the actor's trace
        // state already matches the request.
        if (actor.trace != null == value) return
        if (value) {
            val trace = TraceLine(life.view.getStage(), life.scene)
            // The colour packs to red 0, green 255 and blue (0.2 * 255) = 51, which is 0x00FF33,
            // drawn fully opaque and 2 units thick.
            val redValue = (0.0f * 255f).toInt()
            val red = Math.min(redValue, 255)
            val green = Math.min((1f * 255f).toInt(), 255)
            val blue = Math.min((0.2f * 255f).toInt(), 255)
            trace.setColor(red shl 16 or (green shl 8) or blue)
            trace.setAlpha(1f)
            trace.setThickness(2f)
            trace.setName(actor.getName() + "_trace")
            // The line is added to this factory's scene and stored on the actor. Disabling the
            // trace removes the stored line from the scene.
            this.scene.addChild(trace)
            actor.trace = trace
        } else scene.removeChild(checkNotNull(actor.trace))
    }
}
