/*
 * Grandpa's scripts are built on ManScript. Most of them queue clips through playOnTrack, each one
 * ending when its clip ends on the chosen track. Others walk a route of map spots and then go
 * home. The many small subclasses differ only in which clips they pass and in an optional walk
 * they queue first.
 */
package app.scenes.fishing

import action.Animate
import action.Walk
import actors.Human
import grandpacore.GrandpaBehavior
import man.ManScript

/**
 * A script of grandpa; it plays its animations on the track that [setTrack] gives.
 */
abstract class GrandpaScript(id: String, actor: Human) : ManScript(id, actor) {
    /**
     * Track 0 is the base track; the value must be set before the steps are queued, since
     * playOnTrack reads it only then.
     */
    private var track = 0
    /**
     * This cast fails if the script was built for an actor of another type.
     */
    val grandpa get() = actor as Grandpa

    fun setTrack(value: Int) { track = value }
    fun getTrack() = track

    /**
     * The step is done when this track holds no clip, or a finished one that does not loop and has
     * none queued.
     */
    protected fun playOnTrack(animation: String) = add(Animate(animation, track = track))
}

/** Plays its animations once each on the script's track, then ends. */
open class GrandpaAnimationScript(grandpa: Grandpa, private val animations: List<String>, id: String) : GrandpaScript(id, grandpa) {
    constructor(grandpa: Grandpa, animation: String) : this(grandpa, listOf(animation), "grandpa_animation")

    /**
     * The clips are queued in list order, so a start, default, end list plays as one sequence.
     */
    override fun doStart() = animations.forEach { playOnTrack(it) }
}

/** Leaves the house, wanders along the variant's route and returns home. */
class GrandpaWalkScript(grandpa: Grandpa, private val variant: Int) : GrandpaScript("grandpa_walk", grandpa) {
    class LeaveState : Walk(0)
    class WanderState(spot: Int) : Walk(spot)
    class ReturnState : Walk(Human.HOUSE_SPOT)

    /**
     * For variant 3 he walks to spots 0, 5, 15, 11 and then to the house door, spot 2, before the
     * home-in step.
     */
    override fun doStart() {
        add(LeaveState())
        /**
         * The variant must be a key of ROUTES; getValue throws NoSuchElementException for any
         * other, such as 2.
         */
        ROUTES.getValue(variant).forEach { add(WanderState(it)) }
        add(ReturnState())
        add(grandpa.createHomeInState())
    }

    companion object {
        /** Start walks 0 and 3, the walk to the animals 1, the day walk 4 and the night walk 5. */
        private val ROUTES = mapOf(0 to listOf(9, 10), 1 to listOf(42, 20), 3 to listOf(5, 15, 11), 4 to listOf(34, 16, 24), 5 to listOf(10))
    }
}

/**
 * The variant is an index into joyAnimations and must lie within its bounds.
 */
class GrandpaJoyScript(grandpa: Grandpa, variant: Int) : GrandpaAnimationScript(grandpa, listOf(Grandpa.joyAnimations[variant]), "grandpa_joy")
/**
 * With loop set, the wave clip is queued three times in a row; otherwise it is queued once.
 */
class GrandpaWaveScript(grandpa: Grandpa, loop: Boolean) : GrandpaAnimationScript(grandpa, List(if (loop) 3 else 1) { "wave" }, "grandpa_wave")
class GrandpaYawnScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("yawn"), "grandpa_yawn")
class GrandpaScratchScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("mini_scene/scratch_head"), "grandpa_scratch")
class GrandpaCoughScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("cough"), "grandpa_cough")
class GrandpaSweepScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("sweep/start", "sweep/default", "sweep/end"), "grandpa_sweep")
class GrandpaDanceScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("dance/happy/start", "dance/happy/default", "dance/happy/end"), "grandpa_dance")
class GrandpaPhoneScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("phone/call"), "grandpa_phone")
class GrandpaReadScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("book/start", "book/read", "book/end"), "grandpa_read")
class GrandpaStretchScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("workout/stretch"), "grandpa_stretch")
class GrandpaSmokeScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("smoke/pipe"), "grandpa_smoke")
class GrandpaLookAroundScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("look_around"), "grandpa_look_around")
class GrandpaGreetScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("greet"), "grandpa_greet")
class GrandpaTalkScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("talk"), "grandpa_talk")

/** Chops wood; variants 1 and 2 fail, 3 digs. */
class GrandpaWorkScript(grandpa: Grandpa, variant: Int) :
    GrandpaAnimationScript(grandpa, listOf(WORK[Math.floorMod(variant, WORK.size)]), "grandpa_work") {
    companion object {
        /**
         * floorMod maps any variant into 0 to 3, so -1 gives the dig clip and 5 gives the first
         * fail clip.
         */
        private val WORK = listOf("woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_fail_2", "diging/dig")
    }
}

/** Digs a hole, or shovels one out. */
class GrandpaToolScript(grandpa: Grandpa, variant: Int) :
    GrandpaAnimationScript(grandpa, listOf(if (Math.floorMod(variant, 2) == 0) "diging/dig_hole" else "diging/hole_shovel"), "grandpa_tool")

/** Walks to the garden bed (spot 5) and tends it. */
class GrandpaGardenScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("garden/weed"), "grandpa_garden") {
    override fun doStart() {
        // The walk is queued before super.doStart adds the clip, so he reaches the bed before he
        // starts weeding.
        add(Walk(5))
        super.doStart()
    }
}

/** Waters the flowers (spot 18). */
class GrandpaWaterScript(grandpa: Grandpa) : GrandpaAnimationScript(grandpa, listOf("water/watering"), "grandpa_water") {
    override fun doStart() {
        // He stops 60 units along x and -40 along z from spot 18, not on the spot itself.
        add(Walk(18, geom.WorldPosition(60f, -40f)))
        super.doStart()
    }
}

/** Shows his mood: joy when happy, sadness when sad, thought otherwise. */
class GrandpaMoodScript(grandpa: Grandpa, behavior: GrandpaBehavior) : GrandpaAnimationScript(
    grandpa,
    listOf(when (behavior.getMood()) { 1 -> Grandpa.joyAnimations[0]; 2 -> "mood/sad"; else -> "mood/thinking" }),
    "grandpa_mood",
)
