/*
 * Plays grandpa's scenes in a test village and checks the recorded clip sequences, positions and
 * shared state. The scenes are fishing, including the golden fish and a visitor, feeding chickens
 * from the bench until rain, mowing, and building a snowman. Each test builds its own village,
 * starts one scene on grandpa, and reads clips over a span of simulated time.
 */
package grandpa

import app.scenes.fishing.FishingScene
import app.scenes.fishing.GrandpaBenchChickenFeedScene
import app.scenes.fishing.GrandpaMowScene
import app.scenes.fishing.SnowmanScene
import testing.TestVillage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class GrandpaScenesTest {
    /**
     * The only clips allowed between fishing_start and fishing_finish.
     */
    private val fishingClips = setOf("fishing_idle", "fishing_sleep_start", "fishing_sleep_idle", "fishing_sleep_end", "fishing_success", "fishing_fail", "fishing_fail_cola")

    @Test
    fun heFishesAtThePondThenStopsAfter180AndWalksAway() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val fishing = FishingScene(grandpa)
        grandpa.startScript(fishing)
        val clips = village.clips(grandpa, 185f)
        val start = clips.indexOf("fishing_start")
        // Before fishing_start he may only walk, and there must be at least one walk clip, since
        // start > 0.
        assertTrue(start > 0 && clips.subList(0, start).all { it == "walk/0" }, "$clips")
        // This subList throws if fishing_finish is missing or comes before fishing_start, so the
        // ordering is checked too.
        val fished = clips.subList(start + 1, clips.indexOf("fishing_finish"))
        assertTrue(fished.size > 20 && fishingClips.containsAll(fished), "$fished")
        assertTrue(!village.life.eventBus.hasEvent("fishing"))
        village.runUntil(60f) { fishing.isDone }
        // Once the scene is done he stands at spot 2.
        assertTrue(village.life.actorsState.spot(2).position.subtract(grandpa.getWorldPositionXZ()).length() < 1f)
    }

    @Test
    fun theGoldenFishIsCaughtAtOnceWithItsGlow() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        // With the golden fish, the first clip after walking is fishing_success, and the glare
        // slot gets a color transform.
        grandpa.startScript(FishingScene(grandpa).apply { fishType = "goldenFish" })
        val clips = village.clips(grandpa, 20f)
        assertEquals(listOf("walk/0", "fishing_success"), clips.take(2))
        assertTrue(grandpa.spine.getSlotColorTransform("glare") != null, "the golden catch set the glow")
    }

    @Test
    fun aVisitorAsksTheSleepingFishermanAndIsAnswered() {
        val village = TestVillage()
        village.quiet()
        val grandpa = village.life.grandpa
        val cat = village.life.cat
        // The cat starts 70 units left of spot 18 and 20 units along Z from it.
        cat.setWorldPositionXZ(village.life.actorsState.spot(18).position.add(geom.WorldPosition(-70f, 20f)))
        grandpa.startScript(FishingScene(grandpa))
        village.run(1f)
        // A request while he is awake is ignored.
        village.life.eventBus.postEvent(app.dog.events.EventBus.Event("interaction_request", characters.Fisherman(cat)))
        // Waits up to 180 s for the cat's own script to become a Fisherman visitor, which must
        // then end answered within 5 s.
        village.runUntil(180f) { cat.currentScript is characters.Fisherman }
        val visitor = cat.currentScript as characters.Fisherman
        village.runUntil(5f) { visitor.isDone }
        assertTrue(visitor.isAnswered)
    }

    @Test
    fun heFeedsTheChickensFromTheBenchOncePerFeedingClipUntilItRains() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val feeding = GrandpaBenchChickenFeedScene(grandpa)
        grandpa.startScript(feeding)
        val clips = village.clips(grandpa, 40f)
        // The bench seat is spot 34 shifted by (-25, 65), and he must sit within 1 unit of it
        // while holding the bench.
        val seat = village.life.actorsState.spot(34).position.add(geom.WorldPosition(-25f, 65f))
        assertTrue(seat.subtract(grandpa.getWorldPositionXZ()).length() < 1f)
        assertTrue(village.life.benchController.isTaken(grandpa))
        assertEquals("bench/bench_sit", clips[clips.indexOfFirst { it != "walk/0" }])
        val fed = clips.count { it == "bench/bench_idle_feed_chicken" }
        assertTrue(fed > 5)
        // Each feeding clip counts one feeding in the chicken state, except a clip still playing
        // at the end. For example, 7 clips with the last one a feeding give 6 recorded feedings.
        assertEquals(fed, village.life.chickens().feedings + if (clips.last() == "bench/bench_idle_feed_chicken") 1 else 0)
        assertEquals(34, village.life.chickens().spot)
        // Switching to rain and calling changed() makes him get up: from the last bench_sit the
        // clips run sit, idle, walk.
        village.context.getWeather().sky.precipitation.mode = "rain"
        village.context.getWeather().changed()
        val ending = village.clips(grandpa, 10f)
        assertEquals(listOf("bench/bench_sit", "idle", "walk/0"), ending.dropWhile { it != "bench/bench_sit" }, "$ending")
        village.runUntil(30f) { feeding.isDone }
        assertTrue(village.life.actorsState.spot(0).position.subtract(grandpa.getWorldPositionXZ()).length() < 1f, "he walked away")
    }

    @Test
    fun heMowsLinesBackAndForthAndStopsAfter180() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        var mow: GrandpaMowScene
        var tries = 0
        // Restarts the mow scene until its first second shows no forgot_something clip and it has
        // not already finished, giving up after 20 tries.
        do {
            mow = GrandpaMowScene(grandpa)
            grandpa.startScript(mow)
        } while (("mini_scene/forgot_something" in village.clips(grandpa, 1f) || mow.isDone) && ++tries < 20)
        assertTrue(mow.rig.isAttached("mower"))
        val mower = village.life.scene.getChildren().last { it.name == "mower" } as actors.Human
        assertTrue(mower.isVisible)
        // The mower sits at grandpa's XY position plus (-7, 90) rotated by -162, within 0.01.
        assertTrue(mower.getWorldPositionXY().subtract(grandpa.getWorldPositionXY()).subtract(geom.WorldPosition(-7f, 90f).rotate(-162f)).length() < 0.01f)
        val directions = ArrayList<Int>()
        val xs = ArrayList<Float>()
        // 1950 steps of 0.1 s cover 195 s, past the 180 s limit. Each change of direction is
        // recorded, along with his x position while mow/mow plays.
        repeat(1950) {
            village.run(0.1f)
            if (directions.lastOrNull() != grandpa.direction) directions.add(grandpa.direction)
            if (grandpa.tracks()[0]?.animationName == "mow/mow") xs.add(grandpa.worldX)
        }
        assertTrue(directions.size >= 4, "$directions")
        // The mowed stretch along x must span between 140 and 320 units.
        assertTrue(xs.max() - xs.min() in 140f..320f, "${xs.min()}..${xs.max()}")
        assertTrue(mow.isDone)
        assertFalse(mower.isVisible)
    }

    @Test
    fun heBuildsANewSnowmanInThreePartsAndAnOldOneIsKept() {
        val village = TestVillage("winter")
        val grandpa = village.life.grandpa
        val decor = village.life.snowmanSpine
        val keep = SnowmanScene(grandpa)
        grandpa.startScript(keep)
        // A plain SnowmanScene ends at once and keeps the existing snowman, whereas with
        // setFlag(2) it builds a new one in three parts.
        assertTrue(keep.isDone)
        assertSame(decor, village.life.snowmanSpine)

        grandpa.startScript(SnowmanScene(grandpa).apply { setFlag(2) })
        val clips = village.clips(grandpa, 30f)
        assertEquals(listOf("snowman/part_1", "snowman/part_2", "snowman/part_3"), clips.filter { it.startsWith("snowman/") })
        val built = village.life.snowmanSpine!!
        assertNotSame(decor, built)
        // After the build, the old snowman is no longer attached two parents up.
        assertFalse(decor!!.parent != null && decor.parent!!.parent != null)
        assertTrue(built.parent!!.isVisible)
        assertEquals("part_3", built.getState().tracks[0]!!.animationName)
        // The new snowman rests on part_3, with something on track 2, and the build time is saved
        // in persistent data.
        assertTrue(built.getState().tracks[2] != null, "the built snowman turns its head")
        assertTrue(village.life.persistentData().getGmtTimestamp("snowman_build_timestamp") != null)
    }
}
