package village

import action.Action
import action.Animate
import action.Callback
import action.Pause
import actors.Human
import app.village.pattycake.DuetBase
import task.ActorTaskResult
import tasks.TaskQueue

/**
 * A script: an actor's FIFO of steps. The head step is ticked until it is done; a queued lambda runs
 * once when reached. When the queue is empty the idle hook runs, unless a duet plans this side. Each
 * hook has several names among its users; each defaults to the next, and the last ends the script.
 */
abstract class IdleSequenceTask(private val id: String, actor: Human) : Action() {
    @get:JvmName("actorObject")
    val actor: Human = actor
    val npc get() = actor
    val root get() = actor
    val queue = TaskQueue()
    /** The duet that plans this script's steps while it takes part in one. */
    var duet: DuetBase? = null
    var isCancelled = false
        private set
    /** Seconds since the script started. */
    var time = 0f
        private set
    private var started = false
    private var current: Action? = null
    private var idleUntil = 0f
    private var flags = 0

    @get:JvmName("running")
    val isRunning get() = started && !isDone

    fun isRunning() = isRunning
    fun actor() = actor
    fun getActor() = actor
    fun getId() = id
    override val name: String get() = id
    fun taskQueue() = queue
    fun currentStep() = current
    /** Nothing running and nothing queued. */
    fun hasNoSteps() = current == null && queue.isEmpty()

    @get:JvmName("eventBusObject")
    val eventBus get() = actor.life.eventBus
    fun eventBus() = eventBus
    fun getEventBus() = eventBus

    @get:JvmName("landscapeObject")
    val landscape get() = actor.life.landscape
    fun landscape() = landscape

    /** The actor's animation controller. */
    @get:JvmName("spineController")
    val spine get() = actor.animator
    fun getSpine() = spine

    @get:JvmName("animatorObject")
    val animator get() = actor.animator
    fun animator() = animator
    fun getAnimator() = animator
    val trackControl get() = actor.animator
    val effects get() = actor.animator
    val animationState get() = actor.getSpineObject().getState()
    val skeleton get() = actor.getSpineObject()
    fun spineObject() = actor.getSpineObject()
    fun getSpineObject() = actor.getSpineObject()

    /** The village map, under its users' names. */
    val poses get() = actor.life.actorsState
    fun anchors() = poses
    fun getPoints() = poses
    fun spots() = poses
    fun landmarks() = poses

    fun add(step: Action) { queue.add(step) }
    fun addTask(step: Action) = add(step)
    fun addAction(step: Action) = add(step)
    fun queue(step: Action) = add(step)
    fun addStep(step: Action) = add(step)
    fun then(block: (ActorTaskResult) -> Unit) = add(Callback(block))
    fun onTaskDone(block: (ActorTaskResult) -> Unit) = then(block)
    fun queueCallback(block: (ActorTaskResult) -> Unit) = then(block)
    fun whenDone(block: (ActorTaskResult) -> Unit) = then(block)
    fun play(anim: String) = add(Animate(anim))
    fun playAndWait(anim: String) = play(anim)
    fun addAnim(anim: String) = play(anim)
    fun playAnim(anim: String) = play(anim)
    fun playAnimation(anim: String) = play(anim)
    fun pause(ms: Int) = add(Pause(ms))
    fun addWait(ms: Long) = pause(ms.toInt())
    fun hide() = actor.setVisible(false)
    /** A step that plays the clip [name] once. */
    fun Animation(name: String): Action = Animate(name)

    /** Idles [ms] before the idle hook is asked again. */
    fun delay(ms: Int) { idleUntil = time + ms / 1000f }

    fun setFlag(flag: Int) { flags = flags or flag }
    fun hasFlag(flag: Int) = flags and flag != 0
    fun isFlagSet(flag: Int) = hasFlag(flag)
    fun startFlags() = flags.toUInt()
    fun setStartStage(stage: Int) = setFlag(stage)
    fun isStartStage(stage: Int) = hasFlag(stage)
    fun elapsed() = time
    fun elapsedTime() = time

    fun cancel() {
        if (isDone) return
        isCancelled = true
        done()
    }

    override fun start() {
        started = true
        doInit()
        onAttach()
        initAnims()
        onStart()
    }

    override fun onStart() {
        doStart()
        buildActions()
        loadResources()
        onEnter()
    }

    override fun tick(deltaTime: Float) {
        if (isDone) return
        time += deltaTime
        onTick((deltaTime * 1000).toLong())
        var steps = 0
        while (!isDone && steps++ < 100) {
            val step = current ?: queue.pollFirst()?.also {
                current = it
                onEnter(it)
                it.begin(this)
            }
            if (step == null) {
                if (duet?.isPlanning(this) == true || time < idleUntil) return
                doIdle()
                if (queue.isEmpty()) return
                continue
            }
            if (!step.isDone) step.tick(deltaTime)
            if (!step.isDone) return
            current = null
            onActionFinished(step)
        }
    }

    override fun onFinish() {
        current = null
        queue.clear()
        duet?.sideEnded(this)
        actor.setGait("walk")
        doFinish()
        doDispose()
        onDetach()
        onDispose()
        actor.scriptEnded(this)
    }

    open fun doInit() {}
    open fun onAttach() {}
    open fun initAnims() {}
    open fun doStart() {}
    open fun buildActions() {}
    open fun loadResources() {}
    open fun onTick(ms: Long) {}
    open fun onEnter(action: Action) {}
    open fun onActionFinished(action: Action) {}
    open fun doIdle() = doNextStep()
    open fun doNextStep() = update()
    open fun update() = onIdle()
    open fun onIdle() = chooseActions()
    open fun chooseActions() = chooseNextAction()
    open fun chooseNextAction() = finish()
    open fun doFinish() {}
    open fun doDispose() {}
    open fun onDetach() {}
    open fun onDispose() {}

    /** Blend seconds from clip [cur] to clip [next]; the names default to each other. */
    open fun transitionTime(cur: String, next: String) = getTransitionTime(cur, next)
    open fun getTransitionTime(cur: String, next: String) = 0.2f

    /** The clip to use when leaving [walkAnim], or to turn in place with [rotate]; null for the default. */
    open fun mapWalkAnim(walkAnim: String, rotate: Boolean): String? = null

    /** Clips to play between [cur] and [next], or null for none. */
    open fun pathFor(cur: String, next: String): Array<String>? = null

    /** Asked before a base (idle) animation replaces [baseAnim]; the names default to each other. */
    open fun isBaseAnimAllowed(baseAnim: String) = canChangeBaseAnim(baseAnim)
    open fun canChangeBaseAnim(baseAnim: String) = !isBlockedAnim(baseAnim)
    open fun isBlockedAnim(baseAnim: String) = false
}
