/*
 * Checks grandma's scripts in a winter test village: wandering between spots, joining grandpa's
 * snowball game, playing with the cat, taking the cat over from the winter track, and the
 * testbed's entry and exit. Each test starts a script on her, then advances simulated time with
 * run, runUntil or clips. It then checks where she stands by spot number, whether she is visible,
 * which clips were recorded and which activities are open. Both village and grandma are fields, so
 * every test gets a fresh instance of each.
 */
package duets

import app.npc.grandma.GrandmaPlayCat
import app.npc.grandma.GrandmaSnowball
import app.npc.grandma.GrandmaTestbed
import app.npc.grandma.GrandmaWander
import app.scenes.fishing.GrandpaCoughScript
import app.scenes.fishing.GrandpaSnowballScene
import testing.TestVillage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GrandmaScriptsTest {
    private val village = TestVillage("winter")
    /**
     * `also` calls quiet() on the village right after grandma is fetched, as part of field setup
     * and before any test body runs.
     */
    private val grandma = village.life.grandma.also { village.quiet() }

    /**
     * Scans spot indices 0 to 42 and returns the first one whose position lies within 1 unit of
     * (x, z) on the XZ plane. It returns null when no spot is that close, so a null in a
     * comparison below shows up as a plain mismatch.
     */
    private fun spotOf(x: Float, z: Float) = (0..42).firstOrNull {
        village.life.actorsState.spot(it).position.subtract(geom.WorldPosition(x, z)).length() < 1f
    }

    @Test
    fun sheWandersBetweenHerSpotsAndLeavesAfterSixtySeconds() {
        val wander = GrandmaWander(grandma)
        grandma.runScript(wander)
        // Seeds the list with her starting spot, before the wander script has moved her.
        val visited = arrayListOf(spotOf(grandma.worldX, grandma.worldZ))
        var walk: Any? = null
        village.runUntil(240f) {
            // A spot is recorded only when the previous step was a Walk and the current step is a
            // different object. That is, once per finished walk, so the list reads start spot,
            // then each walk's arrival spot.
            if (walk is action.Walk && wander.currentStep() !== walk) visited.add(spotOf(grandma.worldX, grandma.worldZ))
            walk = wander.currentStep()
            wander.isDone
        }
        // The first walk goes from spot 1 to spot 8 and the last arrival is spot 2. Every spot in
        // between must come from the allowed set.
        assertEquals(listOf(1, 8), visited.take(2))
        assertEquals(2, visited.last())
        assertTrue(setOf(15, 11, 34, 8, 5, 1, 18, 9).containsAll(visited.drop(2).dropLast(1)), "$visited")
        assertTrue(wander.time > 60f && !grandma.isVisible)
    }

    @Test
    fun sheJoinsTheSnowballGameWhileGrandpaHoldsItAndLeavesWhenHeDropsIt() {
        val grandpa = village.life.grandpa
        grandpa.startScript(GrandpaSnowballScene(grandpa))
        // Starting grandpa's snowball scene must already have put a GrandmaSnowball on grandma,
        // otherwise this cast throws.
        val partner = grandma.currentScript as GrandmaSnowball
        val lines = village.clips(grandma, 20f).filter { it.startsWith("play_snowballs/") }
        assertTrue(lines.size >= 4 && partner.isRunning, "$lines")
        assertTrue(grandpa.hasActivity("snowball"))
        // Replacing his scene with the cough script closes the "snowball" activity, so her partner
        // script has to wind down and hide her within 60 s.
        grandpa.startScript(GrandpaCoughScript(grandpa))
        assertFalse(village.life.isActivityOpen("snowball"))
        village.runUntil(60f) { partner.isDone }
        assertFalse(grandma.isVisible)
    }

    @Test
    fun shePlaysWithTheCatThroughTheDuetOrLeavesWhenTheActivityIsLost() {
        val cat = village.life.cat
        val play = GrandmaPlayCat(grandma)
        grandma.runScript(play)
        val grandmaClips = village.clips(grandma, 60f)
        assertTrue(play.isDone && !grandma.isVisible && !village.life.isActivityOpen("play_cat_grandma"))
        // Only "default" and "fall" clips count as rounds, so a full game of 3 to 8 rounds must
        // also begin with play_cat/start and contain play_cat/end.
        val rounds = grandmaClips.filter { it == "play_cat/default" || it == "play_cat/fall" }
        assertEquals("play_cat/start", grandmaClips.first { it.startsWith("play_cat") })
        assertTrue(rounds.size in 3..8 && "play_cat/end" in grandmaClips, "$grandmaClips")

        // In the second run the activity is closed 3 s in. She must finish without any play_cat
        // clip, while the cat keeps running a script of its own.
        val lost = GrandmaPlayCat(grandma)
        grandma.runScript(lost)
        village.run(3f)
        village.life.closeActivity("play_cat_grandma")
        val after = village.clips(grandma, 30f)
        assertTrue(lost.isDone && after.none { it.startsWith("play_cat") }, "$after")
        assertTrue(cat.currentScript?.isRunning == true, "the cat goes on with its own life")
    }

    @Test
    fun sheTakesTheCatOverFromTheWinterTrackAndItPlaysBesideHerFacingHer() {
        val cat = village.life.cat
        // The winter track leaves the cat in an ActorIdleTask, which her play script then takes
        // over once its duet is set.
        village.landscape.shotDirector.playTrack("winter")
        village.run(2f)
        assertTrue(cat.currentScript is task.ActorIdleTask)
        val play = GrandmaPlayCat(grandma)
        grandma.runScript(play)
        village.runUntil(30f) { play.duet != null }
        assertEquals("scene/play/start", cat.tracks()[0]!!.animationName)
        assertTrue(cat.isVisible && cat.getWorldPositionXZ().subtract(grandma.getWorldPositionXZ()).length() < 1f, "beside her")
        // The cat faces the opposite of grandma's direction, so the two look at each other.
        assertEquals(direction.DirectionUtil.opposite(grandma.direction), cat.direction)
        val catClips = village.clips(cat, 40f)
        assertTrue("scene/play/end" in catClips && play.isDone, "$catClips")
    }

    @Test
    fun theTestbedEntersAndLeaves() {
        val testbed = GrandmaTestbed(grandma)
        grandma.runScript(testbed)
        assertTrue(grandma.isVisible)
        // The testbed puts her at spot 2 as soon as it is run, before any simulated time passes.
        assertEquals(2, spotOf(grandma.worldX, grandma.worldZ))
        village.runUntil(10f) { testbed.isDone }
        assertFalse(grandma.isVisible)
    }
}
