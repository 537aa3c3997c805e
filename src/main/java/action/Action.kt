package action

import village.IdleSequenceTask

/**
 * One step of a script's queue, and the base of every step and script. The owner starts it once,
 * ticks it every frame until it is done, then starts its next step. Its users name the same hooks
 * differently, so each name defaults to the next: start, onStart, onEnter; tick, update; done,
 * finish, complete; actionName, name, title.
 */
abstract class Action {
    private var owner: IdleSequenceTask? = null
    var isDone = false
        private set
    /** Seconds this step has counted with updateTime. */
    var runTime = 0f
        private set

    fun owner(): IdleSequenceTask = checkNotNull(owner)

    open fun actionName(): String = javaClass.simpleName
    open val actionName: String get() = actionName()
    open val name: String get() = actionName
    open fun title(): String = name

    fun begin(owner: IdleSequenceTask?) {
        this.owner = owner
        start()
    }

    open fun start() = onStart()
    open fun onStart() = onEnter()
    open fun onEnter() {}
    open fun tick(deltaTime: Float) = update(deltaTime)
    open fun update(deltaTime: Float) {}
    open fun onFinish() {}

    fun done() {
        if (isDone) return
        isDone = true
        onFinish()
    }

    fun finish() = done()
    fun complete() = done()

    fun updateTime(dt: Float) { runTime += dt }

    /** Ends the step once the owner's track [track] holds no clip or a finished one with none queued; [block] runs first. */
    fun whenTrackEnds(track: Int, dt: Float, block: () -> Unit) {
        val state = owner().actor.spine.getState()
        val entry = state.getCurrent(track)
        if (entry == null || (entry.isComplete && !entry.loop && !state.hasQueued(track))) {
            block()
            done()
        }
    }

    fun advance(track: Int, dt: Float, onDone: (() -> Unit)? = null) = whenTrackEnds(track, dt) { onDone?.invoke() }
    fun delayed(track: Int, dt: Float, block: () -> Unit) = whenTrackEnds(track, dt, block)
    fun waitForTrack(track: Int, dt: Float) = whenTrackEnds(track, dt) {}

    fun updateUntil(dt: Float, step: () -> Boolean) {
        if (step()) done()
    }
}
