/*
 * Drives the grandpa character in the village scene. Each tick it advances GrandpaBehavior and
 * then tries to start a script. The script is drawn by weight and checked against the season,
 * weather, hour and tiredness rules loaded from ScriptConditionsTable. Behavior phase 0 limits the
 * draw to two opening walks, and a finished, uncancelled script feeds its duration back into the
 * behavior before idling resumes. The play methods let callers start one specific script on a
 * chosen track, while setupSkeleton, onTap and HomeInState handle skins, seasonal slots and the
 * door entry with its optional pig or grandma side scenes.
 */
package app.scenes.fishing

import geom.MathUtil
import geom.WorldPosition as Point

import app.npc.grandma.GrandmaScript

import grandpacore.GrandpaAssets
import grandpacore.GrandpaBehavior

import hash.NameHash

import landscape.LandscapeView

import man.Man
import man.ManScript

import randomness.NonRepeatingRandom
import randomness.WeightedRandom

import rs.lib.mp.pixi.RsMotionEvent

import runtime.Clock
import runtime.Debug

import scripting.ActionScript
import village.IdleSequenceTask as Script

import spineactor.SpineActor

import time.TimeUtil

import village.HomeScene
import village.ScriptConditions
import village.ScriptConditionsTable
import village.VillageLandscape
import village.VillageScript
import village.VillageStyle

import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random

import app.scenes.fishing.FishingScene as GrandpaFishScript
import app.scenes.fishing.GrandpaBenchChickenFeedScene as GrandpaFeedScript
import app.scenes.fishing.GrandpaBenchScene as GrandpaNapScript
import app.scenes.fishing.GrandpaBenchScene as GrandpaSitScript
import app.scenes.fishing.GrandpaMowScene as GrandpaYardScript
import app.scenes.fishing.MonaLisaArtist as GrandpaPaintScript
import app.scenes.fishing.SnowmanScene as GrandpaSnowScript

class Grandpa(landscapeView: LandscapeView) : Man(landscapeView) {
    /**
     * Preferred skin that setupSkeleton uses only when no skin name is set yet, the season is not
     * winter and the region is not WEST. When it is null, holiday or normal is drawn at random.
     */
    var skin: String? = null
    /**
     * Position in seasonSkins for tap cycling. It starts at 0 and is never synced with the skin
     * setupSkeleton chose, so the first tap always shows entry 1 of the list.
     */
    private var skinIndex = 0
    /**
     * The cast throws ClassCastException when the landscape is not a VillageLandscape, so a
     * Grandpa can only be built on a village landscape.
     */
    private val villageLandscape: VillageLandscape = landscapeView.getLandscape() as VillageLandscape
    /**
     * Resolved on first use rather than during construction.
     */
    private val homeScene: HomeScene by lazy { villageLandscape.getHomeScene() }
    /**
     * Loaded on the first isScriptAllowed call. Every script id drawn must have an entry here, or
     * checkNotNull throws.
     */
    private val scriptConditions: Map<String, ScriptConditions> by lazy { ScriptConditionsTable.load() }
    private val random = NonRepeatingRandom(1)
    /**
     * Seeded from the clock and used only to choose tool variant 0 or 1.
     */
    private val randomSource = Random(Clock.now())
    val behavior = GrandpaBehavior(landscapeView)
    /**
     * setupSkeleton loads this name plus .skel, so it must be set before the skeleton is set up.
     * The default loads grandpa.skel.
     */
    var skeletonName = "grandpa"

    // Kept in a field so that the same listener can be removed on dispose
    private val onWeatherChange: (Any?) -> Unit = { resetBehavior() }

    init {
        setName("grandpa")
        setSkeletonDir("grandpa")
        setSoundDir("grandpa")
        setSkeletonFiles(arrayOf("grandpa.skel", "fisherman.skel"))
        setWalkAnimation("walk/0")
        setDefaultDirection(1)
        setScale(0.78124994f)
        setWalkSpeed(54.687496f)
        setSlowSpeed(17.187498f)
        setStepSize(18.749998f)
    }

    /**
     * Returns early while disposed, frozen or inside the home. When grandma is not visible, each
     * call has a 5% chance of sending her out instead of drawing a script. Because tick calls this
     * method, that chance repeats on every tick.
     */
    private fun pickAndRunScript() {
        if (isDisposed || Debug.isFrozen) {
            return
        }
        if (isInsideHome()) {
            return
        }
        if (!homeScene.getGrandma().isVisible && Random.nextFloat() < 0.05f) {
            homeScene.sendGrandmaOut()
            return
        }
        // Up to 64 draws until a script passes its conditions
        repeat(64) {
            // A null draw, such as a busy vehicle or a chicken that is not ready, uses up one of
            // the 64 tries without any condition check.
            val script = pickNextScript()
            if (script != null) {
                // An allowed script ends the search. It is started only when it is a GrandpaScript
                // that is not already running.
                if (isScriptAllowed(script)) {
                    if (!script.isRunning && script is GrandpaScript) {
                        startScript(script)
                    }
                    return
                }
                // A rejected script that is already running is cancelled before the next draw.
                if (script.isRunning) {
                    script.cancel()
                }
            }
        }
        // Reached only when all 64 draws were null or rejected.
        startIdle()
    }

    /**
     * Returns null when the chicken is not ready or there are no animals. Otherwise it counts
     * animals per kind; LinkedHashMap keeps the order kinds were first seen and maxByOrNull keeps
     * the first entry on ties. Example: kinds 25, 3, 25 give {25=2, 3=1}, so walk variant 1 is
     * returned. Kinds 3, 25 tie, 3 wins, and the feed script is returned.
     */
    private fun createAnimalScript(): GrandpaScript? {
        if (!isChickenReady()) {
            return null
        }
        val kindCounts = LinkedHashMap<Int, Int>()
        homeScene.getAnimals().each { animal ->
            val kind = animal.getKind()
            val count = kindCounts[animal.getKind()]
            kindCounts[kind] = if (count != null) 1 + count else 1
        }
        val mostCommon = kindCounts.entries.maxByOrNull { it.value } ?: return null
        return if (mostCommon.key == 25) GrandpaWalkScript(this, 1) else GrandpaFeedScript(this)
    }

    /**
     * Returns null while the vehicle is busy, which turns this weighted entry into a wasted draw
     * in pickAndRunScript.
     */
    private fun createVehicleScript(): VillageScript? {
        if (homeScene.getVehicle().isBusy()) {
            return null
        }
        return homeScene.getVehicle().createRideScript(true)
    }

    /**
     * Passes only when every rule holds. The season must be listed, and the sky cover must be
     * listed unless that list is empty. Temperature and feels-like must lie within their inclusive
     * min..max ranges, and the hour must be listed. Tiredness, falling precipitation and fog must
     * each be allowed or absent. A temperature that is not provided skips its range check.
     * Example: range -5..25 with 30 degrees fails, but with no temperature provided that check
     * passes.
     */
    private fun isScriptAllowed(script: VillageScript): Boolean {
        val conditions = checkNotNull(scriptConditions[script.getId()])
        val temperatureRange = conditions.getTemperature().getMin()..conditions.getTemperature().getMax()
        val feelsLikeRange = conditions.getFeelsLike().getMin()..conditions.getFeelsLike().getMax()
        val weather = landscape.context.getWeather()
        val hour = TimeUtil.getHours(landscape.context.time.getLocalTime())
        val sky = landscape.context.getWeather().sky
        val skyCover = sky.cover.getValue()
        val precipitation = sky.precipitation
        // Uses the apparent temperature when it is provided, otherwise the actual temperature.
        val feelsLike = if (weather.apparent.temperature.isProvided()) {
            weather.apparent.temperature
        } else {
            weather.temperature
        }
        if (conditions.getSeasons().contains(landscape.context.getSeasonModel().getSeasonId()) &&
            (conditions.getSkyCovers().isEmpty() || skyCover in conditions.getSkyCovers()) &&
            (!weather.temperature.isProvided() || weather.temperature.getValue() in temperatureRange) &&
            (!feelsLike.isProvided() || feelsLike.getValue() in feelsLikeRange)
        ) {
            if (hour in conditions.getHours() &&
                (conditions.allowsTired() || !behavior.isTired()) &&
                (conditions.allowsPrecipitation() || !precipitation.isFalling()) &&
                (conditions.allowsFog() || !sky.hasFog())
            ) {
                return true
            }
        }
        return false
    }

    /**
     * False at night, when no home-container child has the hashed name chicken, when that child is
     * not a SpineActor, or until its spine object has loaded.
     */
    private fun isChickenReady(): Boolean {
        if (isNight()) {
            return false
        }
        val container = homeScene.getContainer()
        val chickenHash = NameHash.of("chicken")
        val chicken = container.getChildren().firstOrNull { it.nameHash == chickenHash } as? SpineActor
            ?: return false
        return chicken.getSpineObject().isLoaded()
    }

    /**
     * Recomputed from the region on each read. WEST has five skins and other regions six, so onTap
     * wraps by the current size.
     */
    private val seasonSkins: List<String>
        get() = if (villageLandscape.getStyle().getRegion() == VillageStyle.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }

    private fun isNight(): Boolean {
        return context.sunModel.isNight()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTap(e: RsMotionEvent) {
        if (!homeScene.isInteractive) return
        // Increments, then wraps. With six skins, index 5 becomes 6 % 6 = 0, which shows holiday.
        skinIndex++
        skinIndex = skinIndex % seasonSkins.size
        getSpineObject().getSkeleton().setSkin(seasonSkins.get(skinIndex))
        // Resets to the setup pose so the new skin's attachments are shown.
        getSpineObject().getSkeleton().setToSetupPose()
    }

    /**
     * Runs on every weather change and once at start.
     */
    private fun resetBehavior() {
        behavior.reset()
    }

    /**
     * Phase 0 restricts the choice to the two opening walks; any other phase uses the full
     * weighted table.
     */
    private fun pickNextScript(): VillageScript? {
        return if (behavior.getPhase() == 0) {
            createStartScript()
        } else {
            createRandomScript()
        }
    }

    /**
     * Both walk variants carry equal weight.
     */
    private fun createStartScript(): GrandpaScript {
        val weight = 1.0f
        val itemList = arrayOf(
            weight to GrandpaWalkScript(this, 0),
            weight to GrandpaWalkScript(this, 3)
        )
        return WeightedRandom(itemList).next()
    }

    /**
     * Entries are factories, so only the drawn entry builds a script. The vehicle and animal
     * factories can return null, and any built script can still be rejected by isScriptAllowed.
     */
    private fun createRandomScript(): VillageScript? {
        // With neither preference, the weights sum to 125.5, and 100 of that is on the animal
        // entry. Preferring work raises work variant 0 from 1 to 9; preferring garden raises the
        // garden entry from 0.1 to 9.
        val itemList = arrayOf<Pair<Float, () -> VillageScript?>>(
            1.0f to { GrandpaJoyScript(this, 0) },
            1.0f to { GrandpaJoyScript(this, 1) },
            1.0f to { GrandpaWaveScript(this, false) },
            1.0f to { GrandpaWaveScript(this, true) },
            1.0f to { GrandpaYawnScript(this) },
            1.0f to { GrandpaScratchScript(this) },
            1.0f to { GrandpaCoughScript(this) },
            1.0f to { GrandpaWaterScript(this) },
            1.0f to { GrandpaSweepScript(this) },
            0.4f to { GrandpaDanceScript(this) },
            (if (behavior.prefersWork()) 9.0f else 1.0f) to { GrandpaWorkScript(this, 0) },
            1.0f to { GrandpaPhoneScript(this) },
            1.0f to { GrandpaFishScript(this) },
            1.0f to { GrandpaPaintScript(this) },
            1.0f to { GrandpaToolScript(this, randomSource.nextInt(2)) },
            1.0f to { GrandpaReadScript(this) },
            1.0f to { GrandpaSitScript(this) },
            1.0f to { GrandpaStretchScript(this) },
            1.0f to { GrandpaSmokeScript(this) },
            (if (!behavior.prefersGarden()) 0.1f else 9.0f) to { GrandpaGardenScript(this) },
            1.0f to { createVehicleScript() },
            1.0f to { GrandpaLookAroundScript(this) },
            100.0f to { createAnimalScript() },
            1.0f to { createSeasonalScript() },
            1.0f to { GrandpaJoyScript(this, 2) },
            1.0f to { GrandpaWorkScript(this, 3) },
            1.0f to { GrandpaWorkScript(this, 1) },
            1.0f to { GrandpaWorkScript(this, 2) },
        )
        // invoke runs only the factory that was drawn.
        return WeightedRandom(itemList).next().invoke()
    }

    /**
     * Sets the track on the script before starting it; most play methods below follow this
     * pattern.
     */
    fun playCough(track: Int) {
        val script = GrandpaCoughScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun playScratch(track: Int = 0) {
        val script = GrandpaScratchScript(this)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * Picks a skin only when none is set. Winter gives winter_american in WEST and winter2
     * elsewhere. Other seasons give american in WEST, and elsewhere the skin field or a random
     * choice of holiday or normal.
     */
    override fun setupSkeleton() {
        val region = villageLandscape.getStyle().getRegion()
        if (getSkinName() == null) {
            val skinName = if (landscape.context.getSeasonModel().getSeasonId() == "winter") {
                if (region == VillageStyle.Region.WEST) {
                    "winter_american"
                } else {
                    "winter2"
                }
            } else if (region == VillageStyle.Region.WEST) {
                "american"
            } else {
                skin ?: listOf("holiday", "normal").random(Random)
            }
            setSkinName(skinName)
        }
        getSkinPaths()[0] = ""
        getSpineObject().setSkeleton(skeletonName + ".skel")
        applySkeleton()
        val skeleton = getSpineObject().getSkeleton()
        // Not null here, because the block above sets a skin name when it is missing.
        val currentSkin = checkNotNull(getSkinName())
        skeleton.setSkin(currentSkin)
        getSpineObject().getSkeleton().setToSetupPose()
        // winter2 and winter_american are listed in skinsWithSeasonalSlots, so winter skins show
        // the seasonal slots while american, holiday and normal hide them.
        setSeasonalSlotsVisible(getSkinName() in skinsWithSeasonalSlots)
        // Hides grandpa again when the skeleton is rebuilt while he is inside the home.
        if (isInsideHome()) {
            hideInHome()
        }
    }

    /**
     * Draws the joy variant from the NonRepeatingRandom, unlike playJoy, which always uses variant
     * 2.
     */
    fun playRandomJoy(track: Int) {
        val variant = random.next(3)
        val script = GrandpaJoyScript(this, variant)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * Behavior advances before the pick, so tiredness and phase reflect this tick.
     */
    override fun tick(delta: Float) {
        behavior.update(delta)
        pickAndRunScript()
    }

    fun playJoy(track: Int) {
        val script = GrandpaJoyScript(this, 2)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * Only walk/end is special-cased. It falls back to walk/end_left and then walk/end_right when
     * the named animation is missing. Its duration is computed from walk speed times speed factor
     * over the integrated length and then multiplied by 4. Every other name uses the inherited
     * duration.
     */
    override fun getAnimationDuration(animName: String): Float {
        var name = animName
        val duration: Float
        if (name == "walk/end") {
            val length = MathUtil.integrate(Point(0.0f, getWalkSpeed()), Point(0.6f, 0.0f))
            if (!getSpineObject().getState().hasAnimation(name)) {
                name = "walk/end_left"
            }
            duration = computeDuration(
                if (!getSpineObject().getState().hasAnimation(name)) "walk/end_right" else name,
                getWalkSpeed() * getSpeedFactor(),
                length
            ) * 4.0f
        } else {
            duration = super.getAnimationDuration(name)
        }
        return duration
    }

    /**
     * Only the fourth value of the transform depends on visibility: 1 when shown, 0 when hidden.
     * The same array is applied to each seasonal slot from GrandpaAssets.
     */
    fun setSeasonalSlotsVisible(visible: Boolean) {
        val transform = floatArrayOf(1.0f, 1.0f, 1.0f, if (!visible) 0.0f else 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
        for (slot in GrandpaAssets.getSeasonalSlots()) {
            getSpineObject().setSlotColorTransform(slot, transform)
        }
    }

    override fun createHomeInState(): ManScript.BaseHomeInState {
        return HomeInState(this)
    }

    /**
     * Mood 1 picks the happy exit, mood 2 the sad exit, and any other mood the plain one; a
     * missing mood animation falls back to home_out. The door animation is chosen by matching that
     * name against the first two GrandpaAssets home-out entries. It falls back to open_home_out
     * when the door lacks the chosen animation.
     */
    override fun getHomeOutAnimations(variant: Int): Pair<String, String> {
        val mood = behavior.getMood()
        var name = when (mood) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        if (!getSpineObject().getState().hasAnimation(name)) {
            name = "home_out"
        }
        val defaultDoorAnimation = "open_home_out"
        val doorAnimation = if (name == GrandpaAssets.getHomeOutAnimations()[0]) {
            "open_home_out_happy"
        } else if (name == GrandpaAssets.getHomeOutAnimations()[1]) {
            "open_home_out_sad"
        } else {
            "open_home_out"
        }
        val finalDoorAnimation = if (homeScene.getDoor().hasAnimation(doorAnimation)) doorAnimation else defaultDoorAnimation
        return Pair(name, finalDoorAnimation)
    }

    override fun getAnimationOffset(name: String, progress: Float): Float {
        // Clamping keeps both curves below within their start and end values.
        val t = progress.coerceIn(0.0f, 1.0f)
        return when (name) {
            "walk/start" -> {
                // Rises with the square root of p up to full walk speed. For a walk speed of
                // 54.687496, p = 0.25 gives about 27.34.
                val p = MathUtil.progress(t, 0.13333334f, 1.0f)
                (getWalkSpeed() - 0.0f) * p.pow(0.5f) + 0.0f
            }
            "walk/end", "walk/end_right", "walk/end_left" -> {
                // Falls linearly from walk speed to 0 as p goes from 0 to 1; p = 0.5 gives half
                // the walk speed.
                val p = MathUtil.progress(t, 0.0f, 0.6f)
                val speed = getWalkSpeed()
                speed + (0.0f - speed) * p
            }
            else -> super.getAnimationOffset(name, progress)
        }
    }

    /**
     * True only outside the home while the current script is a running ActionScript.
     */
    fun isActionRunning(): Boolean {
        if (isInsideHome()) {
            return false
        }
        val script = script ?: return false
        return script is ActionScript && script.isRunning
    }

    fun playFish(track: Int) {
        val script = GrandpaFishScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun hideGrandmaFrame() {
        val grandma = homeScene.getGrandma()
        // Converts grandma's scale to grandpa's. Screen scales of 1.0 and 0.5 give 2, so the
        // offset x becomes -36. Grandma is attached to the grandma slot and her own actor is
        // hidden; showGrandmaFrame undoes both steps.
        val scale = screenScale / grandma.screenScale
        val offset = Point(-18.0f * scale, 0.0f * scale)
        attachToSlot(
            "grandma", "grandma", 0.0f, -scale, 0.0f, 0.0f, 0.0f,
            offset.getData()[0], offset.getData()[1], 0.0f, true, grandma
        )
        grandma.setVisible(false)
    }

    fun playTool(variant: Int, track: Int = 0) {
        val script = GrandpaToolScript(this, variant)
        script.setTrack(track)
        startScript(script)
    }

    fun playWork(variant: Int, track: Int = 0) {
        val script = GrandpaWorkScript(this, variant)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * Winter gives the snow script and other seasons the yard script. The track is set on either
     * one before returning.
     */
    fun createSeasonalScript(track: Int = 0): GrandpaScript {
        val script: GrandpaScript
        if (landscape.context.getSeasonModel().getSeasonId() == "winter") {
            script = GrandpaSnowScript(this)
            script.setTrack(track)
        } else {
            script = GrandpaYardScript(this)
            script.setTrack(track)
        }
        return script
    }

    fun playGarden(track: Int) {
        val script = GrandpaGardenScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun showGrandmaFrame() {
        val grandma = homeScene.getGrandma()
        val name = this.name as String
        detachFromSlot(name, "grandma")
        grandma.setVisible(true)
    }

    /**
     * In phase 0 it picks walk 3 or walk 0 from the level and resets the level to 0.05. In other
     * phases it picks walk 5 at night or walk 4 by day and lowers the level by 0.1, never below
     * 0.05. Example: a level of 0.3 becomes 0.2, and 0.1 becomes 0.05 rather than 0.0.
     */
    fun triggerIdleAction() {
        if (isInsideHome()) return
        val script = if (behavior.getPhase() == 0) {
            if (MathUtil.progress(behavior.getLevel(), 0.1f, 0.0f) > 0.5f) {
                GrandpaWalkScript(this, 3)
            } else {
                GrandpaWalkScript(this, 0)
            }
        } else if (landscape.context.sunModel.isNight()) {
            GrandpaWalkScript(this, 5)
        } else {
            GrandpaWalkScript(this, 4)
        }
        if (behavior.getPhase() == 0) {
            behavior.setLevel(0.05f)
        } else {
            behavior.setLevel(max(0.05f, behavior.getLevel() - 0.1f))
        }
        startScript(script)
    }

    override fun doDispose() {
        super.doDispose()
        // Removes the same listener instance that start added.
        landscape.context.getWeather().onChange.remove(onWeatherChange)
    }

    /**
     * Cancelled scripts neither feed the behavior nor restart idle. The cast throws if the
     * finished script is not a VillageScript. The script's duration advances the behavior, then
     * idle starts unless a debug hold, freeze or restart switch is on.
     */
    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) {
            return
        }
        behavior.update((script as VillageScript).getDuration())
        if (!Debug.getScriptsOnHold().getValue() && !Debug.isFrozen && !Debug.isRestartDisabled) {
            startIdle()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Tap handling is registered only while grandpa is on stage.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    fun playSeasonalScript(track: Int) {
        startScript(createSeasonalScript(track))
    }

    fun playStretch(track: Int) {
        val script = GrandpaStretchScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun playNap(track: Int = 0) {
        val script = GrandpaNapScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun playPaint(track: Int = 0) {
        val script = GrandpaPaintScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun playDance(track: Int) {
        val script = GrandpaDanceScript(this)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * False while an action runs or when no GrandpaScript is current. True while a walk script is
     * leaving, wandering or returning, or while any GrandpaScript's state machine is in
     * HomeInState or HomeOutState.
     */
    fun isTapTargetScript(): Boolean {
        if (isActionRunning()) return false
        val script = script ?: return false
        val grandpaScript = script as? GrandpaScript ?: return false
        if (grandpaScript is GrandpaWalkScript && grandpaScript.getStateMachine().getCurrentStateClass() in listOf(
                GrandpaWalkScript.LeaveState::class,
                GrandpaWalkScript.WanderState::class,
                GrandpaWalkScript.ReturnState::class
            )
        ) {
            return true
        }
        return listOf(HomeInState::class, ManScript.HomeOutState::class)
            .contains(grandpaScript.getStateMachine().getCurrentStateClass())
    }

    fun playLookAround() {
        startScript(GrandpaLookAroundScript(this))
    }

    fun playRead(track: Int) {
        val script = GrandpaReadScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun playPhone(track: Int) {
        val script = GrandpaPhoneScript(this)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * Plays any named animation through GrandpaAnimationScript.
     */
    fun playAnimationScript(animation: String, track: Int = 0) {
        val script = GrandpaAnimationScript(this, animation)
        script.setTrack(track)
        startScript(script)
    }

    fun playSit(track: Int) {
        val script = GrandpaSitScript(this)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * The greet script and its track are set up inside grandma's whenLoaded callback, not at call
     * time.
     */
    fun bindPigLoaded(track: Int) {
        homeScene.getGrandma().whenLoaded {
            val script = GrandpaGreetScript(this)
            script.setTrack(track)
            startScript(script)
        }
    }

    /**
     * The weather listener is added and the behavior reset before the first pick, so
     * pickNextScript reads the reset phase. In context mode 4, or when random scripts are
     * disabled, grandpa only idles.
     */
    override fun start() {
        landscape.context.getWeather().onChange.add(onWeatherChange)
        resetBehavior()
        if (landscape.context.mode != 4 && !Debug.isRandomScriptsDisabled) {
            pickAndRunScript()
        } else {
            startIdle()
        }
    }

    fun playWater(track: Int) {
        val script = GrandpaWaterScript(this)
        script.setTrack(track)
        startScript(script)
    }

    fun playWave(loop: Boolean, track: Int = 0) {
        val script = GrandpaWaveScript(this, loop)
        script.setTrack(track)
        startScript(script)
    }

    fun playMood(track: Int = 0) {
        // The mood script receives the same behavior instance that tick and doScriptFinish update.
        val script = GrandpaMoodScript(this, behavior)
        script.setTrack(track)
        startScript(script)
    }

    fun playTalk() {
        // Talk and look-around start without setting a track.
        startScript(GrandpaTalkScript(this))
    }

    fun playYawn(track: Int = 0) {
        val script = GrandpaYawnScript(this)
        script.setTrack(track)
        startScript(script)
    }

    /**
     * Home-entry state. Its random variant selects both the animations and the side scene.
     */
    class HomeInState(private val grandpa: Grandpa) : ManScript.BaseHomeInState() {

        /**
         * Variants 1 to 3 apply only when grandpa is not in a hurry and the matching animation
         * exists. Variants 2 and 3 share scene_pig2 but use different door animations. Everything
         * else falls back to home_in/direct, or to home_in when direct is missing, with
         * open_home_in on the door.
         */
        private fun pickAnimations(variant: Int): Pair<String, String> {
            val state = grandpa.getSpineObject().getState()
            if (!grandpa.isInHurry()) {
                when (variant) {
                    1 -> if (state.hasAnimation("home_in/scene")) {
                        return Pair("home_in/scene", "open_home_in_scene")
                    }
                    2 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_scene_pig2")
                    }
                    3 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_with_pan")
                    }
                }
            }
            val animation = if (!state.hasAnimation("home_in/direct")) "home_in" else "home_in/direct"
            return Pair(animation, "open_home_in")
        }

        override fun enter() {
            grandpa.setDirection(1)
            val home = grandpa.homeScene
            var variant = 0
            // Random.nextInt(4) yields 0, 1, 2 or 3, and only when a scene may play and grandpa is
            // not in a hurry.
            if (canPlayScene() && !grandpa.isInHurry()) {
                variant = Random.nextInt(4)
            }

            val doorActor = checkNotNull(home.getDoor().getActor())
            val pos = doorActor.getWorldPositionXZ()
            // Forced animations replace pickAnimations, but the variant still sets the time scale
            // and side scene below.
            val animations = getForcedAnimations() ?: pickAnimations(variant)

            // Variant 1 runs at factor 3, variants 2 and 3 at 286 / 30 (about 9.53), and all
            // others at 1.
            val timeScale = when (variant) {
                1 -> 3.0f
                2 -> 286 / 30.0f
                3 -> 286 / 30.0f
                else -> 1.0f
            }
            setDurationFactor(timeScale)
            val grandpaTrack = getOwner().getSpineController().setAnimation(0, animations.first, false)
            val doorTrack = home.getDoor().playAnimation(animations.second, getOwner().getTimeScale())
            // The grandpa and door tracks are linked only when both exist.
            if (grandpaTrack != null && doorTrack != null) {
                getOwner().getLinkedTracks().add(Pair(grandpaTrack, doorTrack))
            }

            when (variant) {
                2 -> {
                    val pig = home.getPig()
                    pig.setVisible(true)
                    pig.setDirection(2)
                    pig.setFlipX(false)
                    pig.setWorldX(grandpa.worldX)
                    pig.setWorldY(grandpa.worldY)
                    // Places the pig one unit beyond the door's z position.
                    pig.setWorldZ(pos.getData()[1] + 1.0f)
                    pig.getSpineObject().setPlaying(true)

                    // nextInt(3, 6) excludes 6, so the sound is pig3, pig4 or pig5. It is
                    // scheduled 120 * 1000 / 30 = 4000 ms ahead.
                    val soundIndex = Random.nextInt(3, 6)
                    getOwner().getSoundScheduler().schedule(120 * 1000L / 30L, "pig" + soundIndex + ".ogg")

                    val animationDoor = listOf("scene/open_door", "scene/open_door2").random(Random)

                    val pigTrack = pig.getSpineObject().setAnimation(0, animationDoor, false, true)
                    pigTrack.setTimeScale(getOwner().getTimeScale())

                    // The pig hides itself once its door animation completes.
                    pigTrack.runOnComplete {
                        pig.setVisible(false)
                    }

                    if (grandpaTrack != null) {
                        getOwner().getLinkedTracks().add(Pair(grandpaTrack, pigTrack))
                    }
                    pig.getSpineObject().update(0.0f)
                }

                3 -> {
                    val grandma = home.getGrandma()
                    grandma.setDirection(2)
                    grandma.runScript(object : GrandmaScript("pan", grandma) {
                        override fun doStart() {
                            setTimeoutMs(4100L)
                            grandma.resetPose()
                            // Grandma stands 5 units along x and 1 unit along z from the door
                            // position.
                            grandma.setWorldPositionXZ(Point(pos.getData()[0] + 5.0f, pos.getData()[1] + 1.0f))
                            playAnimation("door_open/pan")

                            finishWhenDone()
                        }
                    })
                }
            }
            // Runs for every variant, after any side scene has been set up.
            home.getDoor().playAnimation("idle", 1.0f, true)
        }
    }

    companion object {
        // Skins that show the seasonal slots
        private val skinsWithSeasonalSlots = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")

        val joyAnimations: Array<String> = arrayOf("joy/joy", "joy/joy2", "joy/joy3")
    }
}
