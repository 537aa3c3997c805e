package app.scenes.fishing

import action.Action
import action.Animate
import action.Callback
import action.Pause
import action.Walk
import actors.Human
import geom.WorldPosition
import rs.lib.mp.pixi.Renderer
import app.village.pattycake.DuetBase
import task.TaskActor
import task.WaitUntil
import village.IdleSequenceTask
import kotlin.random.Random

/**
 * The base of grandpa's scenes. A scene attaches (onAttach), then starts (onStart, which builds its
 * actions once and then loads its resources); its actions run in order, each announced to onEnter
 * first; whenever the queue is empty, onIdle and chooseActions are asked, and chooseActions asks
 * chooseNextFetchAction once the scene has arrived at its point, chooseNextAction before. The scene
 * answers to the names of both vocabularies of its users.
 */
abstract class BaseScene(id: String, actor: Human) : GrandpaScript(id, actor) {
    @set:JvmName("modeSet")
    var mode = 0
    private var arrivedPoint = -1
    private var routeStart = 0f
    private var startScale = 1f
    private var ending = false
    private var characterName: String? = null
    private var startSkeleton: String? = null
    val walker get() = actor.physics
    @get:JvmName("bodyActor")
    val body get() = actor
    @get:JvmName("randomSource")
    val random: Random get() = Random
    val rig = TaskActor(actor)
    val movement = Movement()
    val game get() = actor.life
    val world get() = actor.life
    val container get() = actor.life.scene
    val actions get() = queue
    val character = Character()
    val audio = Audio()
    val stage get() = actor.view
    val camera get() = actor.view.getCamera()

    fun setMode(value: Int) { mode = value }
    fun getBody() = walker
    fun getRandom() = random
    fun getTaskActor() = rig
    fun getOptions() = movement
    fun getContext() = game
    fun getEventValue() = mode
    fun timedTask() = Pause()
    /** Plays the clip of the scene's state [name]. */
    fun setState(name: String) = add(Animate(name))
    fun walk(point: Int) = add(Walk(point))
    /** Starts the route that the movement's progress is measured on. */
    fun initRoute() { routeStart = time }
    fun resetGrid() = initRoute()
    fun reset() = initRoute()
    /** Ends the scene once the steps queued behind it are done, at once if there are none. */
    fun endAction(): Action = Callback { ending = true }
    fun createFinishAction() = endAction()
    fun queuedPosition() = actor.getWorldPositionXZ()
    fun facing() = actor.direction
    fun setPosition(point: Int, offset: WorldPosition) = actor.setWorldPositionXZ(poses.spot(point).position.add(offset))
    fun placeAtPoint(point: Int, offsetZ: Float) = setPosition(point, WorldPosition(0f, offsetZ))
    fun isAtPoint(point: Int) = poses.spot(point).position.subtract(actor.getWorldPositionXZ()).length() < 1f
    /** From now on the scene's idle hook is chooseNextFetchAction. */
    fun arriveAt(point: Int) { arrivedPoint = point }

    /** Once [partners] have taken their places (nothing left to do), begins the duet [duet] makes. */
    protected fun together(vararg partners: IdleSequenceTask, duet: () -> DuetBase) {
        add(WaitUntil { partners.all { it === this || it.hasNoSteps() } })
        then { duet().begin() }
    }

    /** A prop actor, hidden until the scene shows it; it joins the village scene once loaded. */
    fun loadActor(name: String, anim: String, scale: Float, onLoaded: ((Human) -> Unit)? = null): Human? =
        game.decor.createSpineActor("$name.skel", name, "$name.atlas", anim, scale) { onLoaded?.invoke(it) }

    fun createSpineActor(name: String, anim: String, scale: Float, onLoaded: (Human) -> Unit) = loadActor(name, anim, scale, onLoaded)

    /** The actor's scale during the scene. */
    open fun getScale() = startScale

    override fun start() {
        startScale = actor.scale
        actor.scale = getScale()
        characterName?.let {
            startSkeleton = actor.getSpineObject().getSkeletonFile()
            actor.getSpineObject().setSkeleton("$it.skel")
        }
        super.start()
    }

    override fun tick(deltaTime: Float) {
        super.tick(deltaTime)
        rig.follow()
    }

    override fun onEnter(action: Action) {
        // An open wait behind the end step lasts until the scene ends, which is now.
        if (ending && action is Pause && action.duration < 0f) finish()
    }

    override fun doIdle() = if (ending) finish() else super.doIdle()

    override fun onFinish() {
        actor.scale = startScale
        startSkeleton?.let { actor.getSpineObject().setSkeleton(it) }
        super.onFinish()
    }

    override fun chooseActions() = if (arrivedPoint >= 0) chooseNextFetchAction() else chooseNextAction()
    open fun chooseNextFetchAction() = chooseNextAction()

    /** The actor's movement along the scene's route. */
    inner class Movement {
        fun isActive() = walker.velocity().values().any { it != 0f }
        fun isEnabled() = isActive()
        /** How far the scene is along its route, by time. */
        fun progress() = (time - routeStart) / ROUTE_SECONDS
    }

    inner class Character {
        /** Plays the scene as [name], with that character's skeleton, from its start to its end. */
        fun setCharacterName(name: String) { characterName = name }
    }

    inner class Audio {
        fun playSound(file: String) = Renderer.sound(actor.name, file)
    }

    /** Stops the actor and drops its clips. */
    class ResetAction : Action() {
        override fun start() {
            owner().actor.stopMoving()
            owner().animator.reset()
            done()
        }
    }

    companion object {
        const val ROUTE_SECONDS = 180f
    }
}
