package actors

import action.Action
import action.Walk
import character.Animator
import core.Threads
import geom.WorldPosition
import landscape.LandscapeView
import rs.lib.mp.pixi.Rectangle
import runtime.GameFlags
import rs.lib.mp.pixi.TraceLine
import rs.lib.mp.spine.SpineObject
import spineactor.SpineActor
import timer.Ticker
import village.IdleSequenceTask
import village.VillageLandscape
import village.VillageLife

/**
 * A village actor: a spine display object that loads by itself, advances its tracks and runs one
 * script at a time, every frame of its ticker.
 */
open class Human(val view: LandscapeView, spine: SpineObject = SpineObject()) : SpineActor(spine) {
    enum class InertiaMode { NO_INERTIA, NORMAL }

    val loader = ActorLoader(this)
    val animator = Animator(this)
    val physics = Physics(this)
    val spine get() = getSpineObject()
    val life: VillageLife get() = (view.getLandscape() as VillageLandscape).life
    var isDisposed = false
        private set
    /** Depth used for sorting instead of worldZ; NaN means none. */
    var pseudoZ = Float.NaN
    var layerIndex = 0
    var trace: TraceLine? = null
    /** Looks back over its shoulder while it runs. */
    var lookBack = false
    private var script: IdleSequenceTask? = null
    /** The script the actor runs, if one runs. */
    val currentScript get() = script?.takeIf { !it.isDone }
    /** The animation set that the actor holds, such as "patty_cake". */
    private var animSet: String? = null
    private var task: IdleSequenceTask? = null
    private val pendingTasks = ArrayDeque<IdleSequenceTask>()
    private var skeletonFiles = arrayOf<String>()
    private var defaultAnimation: String? = null
    private var gait = "walk"
    private var walkAnimation = "walk"
    private var walkSpeed = 50f
    private var zOrderUpdate = false
    private var flipX = false
    private var activity: String? = null
    private var activityReady = false
    private var ticker: Ticker? = null
    private val frameListener: (Float) -> Unit = { frame(it) }

    init {
        setTicker(checkNotNull(Threads.current()))
        if (spine.isLoaded) loader.loaded() else ticker?.postDelayed({ load() }, 0)
    }

    fun setTicker(value: Ticker) {
        ticker?.remove(frameListener)
        ticker = value
        value.add(frameListener)
    }

    fun setSkeletonFile(file: String) { skeletonFiles = arrayOf(file) }
    /** Keeps no atlas file: the skeleton is loaded from its skeleton file alone. */
    fun setAtlasFile(file: String) {}
    open fun setSkeletonFiles(files: Array<String>) { skeletonFiles = files }

    /** Plays [name] looping on track 0, at once or as soon as the skeleton is loaded. */
    fun playAnimation(name: String) {
        defaultAnimation = name
        if (spine.isLoaded) spine.setAnimation(0, name, true)
    }

    fun setOnLoadFinished(callback: (Human) -> Unit) = loader.onLoaded(callback)
    fun whenLoaded(callback: (Human) -> Unit) = loader.onLoaded(callback)
    fun setZOrderUpdateEnabled(value: Boolean) { zOrderUpdate = value }
    fun setLayer(index: Int) { layerIndex = index }
    fun setFlipX(value: Boolean) { flipX = value }
    /** Knows no hit rect: returns null, so what is placed above the actor stays at its feet. */
    fun getHitRect(): Rectangle? = null

    private fun load() {
        if (isDisposed) return
        spine.setSkeleton(skeletonFiles.firstOrNull())
        loader.prepared()
        spine.setLoaded(true)
        defaultAnimation?.let { spine.setAnimation(0, it, true) }
        loader.loaded()
    }

    open fun start() = spine.setPlaying(true)

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        ticker?.remove(frameListener)
        script?.cancel()
        doDispose()
        parent?.removeChild(this)
    }

    protected open fun doDispose() {}

    private fun frame(dt: Float) {
        if (!loader.isLoaded() || !isActive) return
        advance(dt)
        physics.update(dt)
        onFrame(dt)
        if (!GameFlags.shotMode) script?.tick(dt)
    }

    protected open fun onFrame(dt: Float) {}

    /** Replaces the current script with [script] and starts it; nothing starts in shot mode. */
    open fun runScript(script: IdleSequenceTask) {
        if (GameFlags.shotMode) return
        this.script?.cancel()
        this.script = script
        script.begin(null)
    }

    /** Starts [task] now, or after the task that an earlier call started, if that one still runs. */
    fun runTask(task: IdleSequenceTask) {
        if (this.task?.isRunning == true) {
            pendingTasks.add(task)
            return
        }
        this.task = task
        runScript(task)
    }

    fun scriptEnded(script: IdleSequenceTask) {
        if (script !== this.script) return
        doScriptFinish(script)
        if (this.script === script && !script.isCancelled) pendingTasks.removeFirstOrNull()?.let { runTask(it) }
    }

    /** Called when the current script ends, cancelled or not. */
    open fun doScriptFinish(script: IdleSequenceTask) {}

    fun currentTask() = task?.takeIf { it.isRunning }

    fun tracks() = spine.getState().tracks
    fun hasAnim(set: String) = animSet == set
    fun setAnimSet(set: String?) { animSet = set }
    /** The set of the duet the actor plays in, else its track-0 clip. */
    val currentAnim get() = animSet?.takeIf { currentScript?.duet != null } ?: tracks()[0]?.animationName
    fun play() = spine.setPlaying(true)
    val screenScale get() = scale * view.getScale()

    /** Back to the plain pose: no clips, the skin's own attachments. */
    fun resetPose() {
        animator.reset()
        spine.getSkeleton().setToSetupPose()
    }

    fun setGait(value: String) { gait = value }
    fun isRunning() = gait == "run"
    fun setWalkSpeed(value: Float) { walkSpeed = value }
    fun getWalkSpeed() = walkSpeed
    /** World units per second at the current gait. */
    fun speed() = if (gait == "run") walkSpeed * 2.5f else walkSpeed
    fun setWalkAnimation(name: String) { walkAnimation = name }
    fun getWalkAnimation() = if (gait == "run") "run" else walkAnimation

    fun stopMoving() {
        physics.stop()
        (currentScript?.currentStep() as? Walk)?.done()
    }

    fun getWorldPositionXZ() = WorldPosition(worldX, worldZ)
    fun setWorldPositionXZ(position: WorldPosition) {
        worldX = position.coords()[0]
        worldZ = position.coords()[1]
    }

    fun getWorldPositionXY() = WorldPosition(worldX, worldY)
    fun setWorldPositionXY(position: WorldPosition) {
        worldX = position.coords()[0]
        worldY = position.coords()[1]
    }

    /** Distance from the camera; the view's depth runs along world z, 100 units a metre. */
    fun getDistanceMeters() = worldZ / 100f

    fun addAttachment(
        slot: String, attachment: String, x: Float, y: Float, rotation: Float, scaleX: Float, scaleY: Float,
        shearX: Float, shearY: Float, alpha: Float, visible: Boolean, part: String,
    ) {
        spine.setAttachment(slot, attachment)
    }

    fun removeAttachment(part: String, slot: String) {
        spine.setAttachment(slot, "")
    }

    /** Joins the village activity [name], opening it if needed; the actor is not ready yet. */
    fun requestActivity(name: String) {
        activity = name
        activityReady = false
        life.openActivity(name)
    }

    fun enterActivity(name: String) {
        requestActivity(name)
        activityReady = true
    }

    fun markReady() { activityReady = true }
    /** Leaves the activity; the last one to leave closes it. */
    fun leaveActivity() {
        val name = activity ?: return
        activity = null
        if (life.cast().none { it.getActivity() == name }) life.closeActivity(name)
    }
    fun getActivity() = activity
    fun hasActivity(name: String) = activity == name && life.isActivityOpen(name)
    fun getCurrentActivity() = activity?.takeIf { activityReady && life.isActivityOpen(it) }
    fun isActivityOpen(name: String) = life.isActivityOpen(name)
    fun getActivityName() = getCurrentActivity()

    /** A walk to the house door. */
    fun createGoHouseStep(): Action = Walk(HOUSE_SPOT)

    companion object {
        const val HOUSE_SPOT = 2
    }
}

/**
 * Tells when an actor is prepared and loaded; a callback given later runs at once.
 */
class ActorLoader(private val actor: Human) {
    private var prepared = false
    private var loaded = false
    private val onPrepared = ArrayList<(Human) -> Unit>()
    private val onLoaded = ArrayList<(Human) -> Unit>()

    fun isLoaded() = loaded

    fun onPrepared(callback: (Human) -> Unit) {
        if (prepared) callback(actor) else onPrepared.add(callback)
    }

    fun onLoaded(callback: (Human) -> Unit) {
        if (loaded) callback(actor) else onLoaded.add(callback)
    }

    fun prepared() {
        prepared = true
        onPrepared.toList().also { onPrepared.clear() }.forEach { it(actor) }
    }

    fun loaded() {
        prepared = true
        loaded = true
        onLoaded.toList().also { onLoaded.clear() }.forEach { if (!actor.isDisposed) it(actor) }
    }
}

/**
 * The actor's body: a velocity (x, y, z) applied each frame while enabled.
 */
class Physics(private val actor: Human) {
    private val velocity = Velocity()
    private var enabled = true
    private var inertia = Human.InertiaMode.NORMAL

    fun velocity() = velocity
    fun getVelocity() = velocity
    fun setEnabled(value: Boolean) { enabled = value }
    fun setInertiaMode(mode: Human.InertiaMode) { inertia = mode }
    fun stop() = velocity.values().fill(0f)

    fun speed() = actor.speed()

    /** Moves the actor along [direction] at [speed] for [dt] seconds. */
    fun move(direction: WorldPosition, speed: Float, dt: Float) {
        val length = direction.length()
        if (length == 0f) return
        actor.worldX += direction.coords()[0] / length * speed * dt
        actor.worldZ += direction.coords()[1] / length * speed * dt
    }

    fun update(dt: Float) {
        if (!enabled) return
        val v = velocity.values()
        actor.worldX += v[0] * dt
        actor.worldY += v[1] * dt
        actor.worldZ += v[2] * dt
        if (inertia == Human.InertiaMode.NO_INERTIA) stop()
    }

    class Velocity {
        private val values = FloatArray(3)

        fun values() = values
        fun components() = values
    }
}
