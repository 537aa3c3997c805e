package man

import actors.Human
import core.Threads
import landscape.LandscapeView
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.spine.SpineTrackEntry
import runtime.GameFlags
import village.IdleSequenceTask
import village.VillageLandscape

/**
 * A person of the village who lives a day of scripts: between two scripts he idles for a while,
 * then [tick] picks the next. While inside the house he first comes out.
 */
abstract class Man(landscapeView: LandscapeView) : Human(landscapeView) {
    private var skeletonDir = ""
    private var soundDir = ""
    private var slowSpeed = 0f
    private var stepSize = 0f
    private var skinName: String? = null
    private val skinPaths = arrayOf("", "")
    private var insideHome = false
    private var idleGeneration = 0
    private val linkedTracks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val slotActors = HashMap<String, Human>()
    private val soundScheduler = SoundScheduler()
    val landscape get() = view.getLandscape() as VillageLandscape
    val context get() = landscape.context
    val script get() = currentScript

    fun setSkeletonDir(dir: String) { skeletonDir = dir }
    fun setSoundDir(dir: String) { soundDir = dir }
    fun setDefaultDirection(value: Int) { direction = value }
    fun setSlowSpeed(value: Float) { slowSpeed = value }
    fun setStepSize(value: Float) { stepSize = value }
    fun getSpeedFactor() = 1f
    fun getTimeScale() = 1f
    fun getSpineController() = animator
    fun getLinkedTracks(): MutableCollection<Pair<SpineTrackEntry, SpineTrackEntry>> = linkedTracks
    fun getSoundScheduler() = soundScheduler
    fun getSkinName() = skinName
    fun setSkinName(name: String) { skinName = name }
    fun getSkinPaths() = skinPaths

    /** Seconds to cover [length] at [speed]. */
    fun computeDuration(anim: String, speed: Float, length: Float) = length / speed

    /** Loads the skeleton with the chosen skin. */
    fun applySkeleton() {
        spine.getSkeleton().setSkin(skinPaths.lastOrNull { it.isNotEmpty() } ?: skinName ?: return)
    }

    /** Wears [skin] from now on. */
    fun setProp(skin: String) {
        setSkinName(skin)
        spine.getSkeleton().setSkin(skin)
    }

    /** Drops what he is doing: no script, no motion, no clip. */
    fun resetState() {
        currentScript?.cancel()
        idleGeneration++
        stopMoving()
        animator.reset()
        leaveHome()
    }

    fun isInsideHome() = insideHome

    fun hideInHome() {
        insideHome = true
        setVisible(false)
    }

    fun leaveHome() {
        insideHome = false
        setVisible(true)
    }

    /** Hurries (skips the home scenes) while rain or snow falls. */
    fun isInHurry() = context.getWeather().sky.precipitation.isFalling()

    fun startScript(script: IdleSequenceTask) = runScript(script)

    override fun runScript(script: IdleSequenceTask) {
        idleGeneration++
        super.runScript(script)
    }

    /**
     * Idles (in shot mode he keeps his pose), then comes out of the house or calls [tick] with the
     * idle seconds; a tick that started no script idles again.
     */
    fun startIdle() {
        val generation = ++idleGeneration
        if (!insideHome && !GameFlags.shotMode) animator.setAnimation(0, "idle", true)
        checkNotNull(Threads.current()).postDelayed({
            if (generation == idleGeneration && !isDisposed) {
                if (insideHome) startScript(ManScript("home_out", this)) else tick(IDLE_SECONDS)
                if (generation == idleGeneration) startIdle()
            }
        }, (IDLE_SECONDS * 1000).toInt())
    }

    /** Sets up his skeleton and skin; called when he joins the stage, once loaded. */
    protected open fun setupSkeleton() {}

    override fun doStageAdded() {
        super.doStageAdded()
        if (spine.isLoaded) setupSkeleton()
    }

    /** The idle time is over: picks what comes next. */
    open fun tick(delta: Float) {}

    open fun getAnimationDuration(animName: String) = spine.getStateData().duration(animName)

    /** The walking speed at [progress] (0 to 1) of the walk clip [name]. */
    open fun getAnimationOffset(name: String, progress: Float) = getWalkSpeed()

    abstract fun createHomeInState(): ManScript.BaseHomeInState

    /** His animation and the door's for coming out of the house. */
    open fun getHomeOutAnimations(variant: Int) = Pair("home_out", "open_home_out")

    /** Shows [actor] in his slot [slot], as a frame he holds. */
    fun attachToSlot(
        slot: String, attachment: String, x: Float, scale: Float, rotation: Float, shearX: Float, shearY: Float,
        offsetX: Float, offsetY: Float, alpha: Float, visible: Boolean, actor: Human,
    ) {
        slotActors[slot] = actor
        spine.setAttachment(slot, attachment)
    }

    fun detachFromSlot(owner: String, slot: String) {
        slotActors.remove(slot)
        spine.setAttachment(slot, "")
    }

    fun slotActor(slot: String) = slotActors[slot]

    override fun onFrame(dt: Float) {
        linkedTracks.removeAll { (lead, _) -> tracks().values.none { it === lead } }
        for ((lead, follower) in linkedTracks) follower.trackTime = lead.trackTime
    }

    /** Plays sounds after a delay. */
    inner class SoundScheduler {
        fun schedule(delayMs: Long, file: String) =
            checkNotNull(Threads.current()).postDelayed({ Renderer.sound(name, file) }, delayMs.toInt())
    }

    companion object {
        const val IDLE_SECONDS = 3f
    }
}
