package app.village.pattycake

import core.Threads
import village.IdleSequenceTask

/**
 * Two scripts acting together. Every frame, while a side takes part, is not done and has nothing
 * queued, the duet plans it: [first] through planScript, then [second] through planPartnerScript.
 * A FinishTask ends a side's part; the duet ends when both parts are done or either script ends,
 * and then drops both actors' animation sets, resets the actors once and closes the activity it serves.
 */
abstract class DuetBase(val first: IdleSequenceTask, val second: IdleSequenceTask, val startMode: StartMode) {
    enum class StartMode { FIRST, SECOND, BOTH }

    enum class StartNow(val mode: StartMode) { FIRST(StartMode.FIRST), SECOND(StartMode.SECOND), BOTH(StartMode.BOTH) }

    object Side {
        val FIRST = StartMode.FIRST
        val SECOND = StartMode.SECOND
        val BOTH = StartMode.BOTH
    }

    constructor(first: IdleSequenceTask, second: IdleSequenceTask, startNow: StartNow) : this(first, second, startNow.mode)

    /** The second side under the names the patty cake uses. */
    val ownTask get() = second
    val partnerTask get() = first
    var isEnded = false
        private set
    private val sidesDone = HashSet<IdleSequenceTask>()
    private var activity: String? = null
    private val ticker = checkNotNull(Threads.current())
    private val frameListener: (Float) -> Unit = { drive() }

    protected open fun planScript(s: IdleSequenceTask) = playTurn(s)
    protected open fun planPartnerScript(s: IdleSequenceTask) = playGrandmaTurn(s)
    protected open fun playTurn(s: IdleSequenceTask) {}
    protected open fun playGrandmaTurn(s: IdleSequenceTask) {}
    protected open fun resetActors() = clearPseudoZ()
    protected open fun clearPseudoZ() {}

    /** Takes over the sides that the start mode names and plans them from now on, first before second whatever step each is on. */
    fun begin() {
        if (startMode != StartMode.SECOND) join(first)
        if (startMode != StartMode.FIRST) join(second)
        ticker.add(frameListener)
        if (isPlanning(first)) planScript(first)
        if (isPlanning(second)) planPartnerScript(second)
    }

    /** Takes [script] over as its side, if it is one. */
    fun join(script: IdleSequenceTask) {
        if (!isEnded && (script === first || script === second)) script.duet = this
    }

    /** Closes [name] for everyone once the duet ends. */
    fun bindActivity(name: String?) {
        activity = name
        if (name != null) first.actor.life.bindActivity(name, this)
    }

    fun isPlanning(script: IdleSequenceTask) = !isEnded && script.duet === this && script !in sidesDone

    fun sideDone(script: IdleSequenceTask) {
        sidesDone.add(script)
        if (first in sidesDone && second in sidesDone) end()
    }

    fun sideEnded(script: IdleSequenceTask) = end()

    private fun drive() {
        if (isEnded) return
        if (first.isDone || second.isDone) return end()
        if (isIdle(first)) planScript(first)
        if (isIdle(second)) planPartnerScript(second)
    }

    private fun isIdle(script: IdleSequenceTask) = isPlanning(script) && script.hasNoSteps()

    private fun end() {
        if (isEnded) return
        isEnded = true
        ticker.remove(frameListener)
        for (side in listOf(first, second)) {
            if (side.duet === this) side.duet = null
            side.actor.setAnimSet(null)
        }
        resetActors()
        activity?.let { first.actor.life.closeActivity(it) }
    }
}
