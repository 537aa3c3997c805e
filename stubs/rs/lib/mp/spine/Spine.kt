// Stand-ins for the skeletal-animation runtime: animation state, skeleton, animation data, loading.
package rs.lib.mp.spine

import rs.core.task.Task
import rs.lib.mp.pixi.Renderer

class SpineAnimationState(private val owner: SpineObject) {
    val tracks = HashMap<Int, SpineTrackEntry>()
    private val queued = HashMap<Int, ArrayDeque<SpineTrackEntry>>()

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        queued.remove(track)
        return start(track, SpineTrackEntry(this, name, loop, 0f))
    }

    /** Plays [name] once the track's current animation ends (or ends a cycle), then waits [delay] seconds before it moves. */
    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val entry = SpineTrackEntry(this, name, loop, delay)
        if (tracks[track] == null) return start(track, entry)
        queued.getOrPut(track) { ArrayDeque() }.add(entry)
        return entry
    }

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    fun hasQueued(track: Int) = queued[track]?.isNotEmpty() == true

    fun hasAnimation(name: String) = true

    fun clearTracks() {
        tracks.clear()
        queued.clear()
    }

    fun setEmptyAnimations(mixDuration: Float) = clearTracks()

    fun update(dt: Float) {
        for ((track, entry) in tracks.toList()) {
            entry.update(dt)
            if (entry.isComplete && tracks[track] === entry) {
                queued[track]?.removeFirstOrNull()?.let { start(track, it) }
            }
        }
    }

    fun duration(name: String) = owner.getStateData().duration(name)

    fun events(name: String) = owner.getStateData().events(name)

    fun actorName(): String? = owner.parent?.name ?: owner.getSkeletonFile()

    private fun start(track: Int, entry: SpineTrackEntry): SpineTrackEntry {
        tracks[track] = entry
        Renderer.animation(actorName(), track, entry.animationName)
        return entry
    }
}

class Skeleton(private val owner: SpineObject) {
    private var skin: String? = null

    fun setSkin(name: String) { skin = name }

    fun getSkin() = skin

    /** Drops the attachment overrides, so the current skin's own attachments show. */
    fun setToSetupPose() = owner.clearAttachments()
}

class SpineAnimationData {
    private val events = HashMap<String, MutableList<Pair<Float, String>>>()

    fun addEvent(animName: String, frame: Int, eventName: String) {
        events.getOrPut(animName) { ArrayList() }.add(frame / 30f to eventName)
    }

    fun events(animName: String): List<Pair<Float, String>> = events[animName] ?: emptyList()

    /** An animation lasts 1 s, or up to its last registered event. */
    fun duration(animName: String) = maxOf(1f, events(animName).maxOfOrNull { it.first } ?: 0f)
}

/** Skeleton data by file, shared by every object loaded from the same file. */
class SpineCache {
    private val data = HashMap<String, SpineAnimationData>()

    fun data(file: String) = data.getOrPut(file) { SpineAnimationData() }
}

/** Loads one skeleton; there are no art files, so any path succeeds on the next tick. */
class SpineLoadTask(
    val renderer: Renderer,
    private val cache: SpineCache,
    val path: String,
    val archiveName: String,
    val files: Array<String>,
) : Task() {
    private var obj: SpineObject? = null

    fun getObj() = obj

    override fun finish(success: Boolean) {
        if (success) obj = SpineObject(files[0], cache.data(files[0])).also { it.setLoaded(true) }
        super.finish(success)
    }
}
