package behavior

import action.Action

/**
 * A step that sets its own clip when it starts and follows it: [advance] runs every frame with the
 * elapsed milliseconds, and the step is done when the followed clip ends.
 */
abstract class BaseSpineAnimationBehavior : Action() {
    /** The script running this step. */
    val script get() = owner()

    abstract fun getAnimName(): String

    override fun actionName() = getAnimName()

    open fun advance(timeMs: Float) = advanceTrack(0, timeMs)

    fun advanceTrack(track: Int, timeMs: Float) = advance(track, timeMs / 1000f)

    override fun tick(deltaTime: Float) = advance(deltaTime * 1000f)
}
