package character

import actors.Human
import geom.WorldPosition
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.spine.SpineTrackEntry

/**
 * How a script asks for an animation: its name, whether it loops, whether it waits for the track's
 * current clip, whether it plays backwards, and its time scale.
 */
class AnimationRequest(
    val name: String,
    val loop: Boolean,
    val queued: Boolean = false,
    val reverse: Boolean = false,
    val timeScale: Float = 1f,
)

/**
 * An actor's animation controller: starts clips on its skeleton's tracks (asking the running
 * script for the blend time), reads the tracks, colours slots, and reports the root-motion speed.
 */
class Animator(private val actor: Human) {
    private var moveSpeedProvider: ((String, Float) -> Float)? = null
    private val spineObject get() = actor.getSpineObject()

    fun setAnimation(track: Int, request: AnimationRequest): SpineTrackEntry? {
        val entry = setAnimation(track, request.name, request.loop, request.queued)
        entry.timeScale = request.timeScale
        return entry
    }

    fun play(track: Int, request: AnimationRequest) = setAnimation(track, request)

    fun setAnimation(animTrackIndex: Int, animName: String, isContinuous: Boolean, isQueued: Boolean = false): SpineTrackEntry {
        val previous = spineObject.getState().getCurrent(animTrackIndex)?.animationName
        val entry = spineObject.setAnimation(animTrackIndex, animName, isContinuous, isQueued)
        if (previous != null) entry.mixDuration = actor.currentScript?.transitionTime(previous, animName) ?: 0.2f
        return entry
    }

    fun startAnimation(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)
    fun playAnimation(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)

    /** Drops every track, so the skeleton holds no clip. */
    fun reset() = spineObject.getState().clearTracks()

    fun trackEntries() = spineObject.getState().tracks
    fun getTrackEntries() = trackEntries()
    fun trackNames(): List<String?> = listOf(trackEntries()[0]?.animationName)

    /** Where a bone is: the skeleton has no bones of its own, so every bone sits at the actor. */
    fun getBoneWorldPosition(bone: String) = WorldPosition(actor.worldX, actor.worldY)

    fun setSlotColorTransform(slot: String, transform: FloatArray) = spineObject.setSlotColorTransform(slot, transform)
    fun setSlotColorTransform(slot: String, transform: FloatArray, additive: Boolean) = spineObject.setSlotColorTransform(slot, transform, additive)
    fun setAttachment(slot: String, attachment: String) = spineObject.setAttachment(slot, attachment)
    fun requestColorTransform(): FloatArray = spineObject.requestColorTransform()
    fun applyColorTransform() = spineObject.applyColorTransform()

    /** [provider] gives the root-motion speed for (animation, track time); NaN means none. */
    fun setMoveSpeedProvider(provider: (String, Float) -> Float) { moveSpeedProvider = provider }

    fun moveSpeed(): Float {
        val entry = trackEntries()[0] ?: return 0f
        return moveSpeedProvider?.invoke(entry.animationName, entry.trackTime)?.takeIf { !it.isNaN() } ?: 0f
    }

    fun speedScale() = actor.getWalkSpeed()

    /** Plays a one-shot effect, such as a clap sound. */
    fun trigger(effect: String) = Renderer.sound(actor.name, effect)
}
