/*
 * Checks the shot director. Playing a named shot poses the village: actors, clips and clip times,
 * light, tint, camera, tree and actor slots. Those poses then stay still. Playing a track gives
 * each actor its task and sets the music. GameFlags.shotMode is global, so it is reset after each
 * test, and one test sets it by hand before playing a shot.
 */
package shots

import app.scenes.fishing.AutumnTask
import app.scenes.fishing.FishingScene
import app.scenes.fishing.JumpTask
import app.scenes.fishing.RunThroughTask
import app.npc.grandma.InstantMilkTask
import app.npc.grandma.WalkTask
import cow.FarGrazeTask
import dog.FlockTask
import dog.FlowerTask
import dog.RestTask
import horse.FarWalkTask
import runtime.GameFlags
import task.ActorIdleTask
import task.WalkToActorTask
import testing.TestVillage
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ShotsAndTracksTest {
    /**
     * Resets the global flag so that one test's shot mode cannot carry into the next.
     */
    @AfterTest
    fun leaveShotMode() { GameFlags.shotMode = false }

    @Test
    fun theNewYearShotPosesTheWinterVillage() {
        val village = TestVillage("winter")
        val life = village.life
        val snowman = life.snowmanSpine!!
        // The snowman's parent x, read before the shot, is the base for the shifted position
        // checked below.
        val x = snowman.parent.let { it as actors.Human }.getX()
        village.landscape.shotDirector.playShot("village_new_year")
        assertTrue(GameFlags.shotMode)
        val actor = snowman.parent as actors.Human
        // The shot moves the snowman's parent 40 units to the right and sets its direction to 2.
        assertEquals(listOf(x + 40, 2f), listOf(actor.getX(), actor.direction.toFloat()))
        assertFalse(actor.isActive || snowman.isPlaying)
        assertEquals(0.25, village.context.settings.light.getLevel())
        assertEquals(0x6C798A, village.context.tint.getColor())
        val camera = village.view.getCamera()
        // The camera focus is at (960 × 0.68 = 652.8, 860) with distance 60.
        assertEquals(listOf(960f * 0.68f, 860f, 60f), listOf(camera.focus!!.coords()[0], camera.focus!!.coords()[1], camera.distance))
        assertFalse(life.tree.isVisible)
        val slots = village.landscape.getActorList().getSlots()
        // Only slots 0, 2 and 3 show their content, and every slot is locked.
        assertEquals(listOf(0, 2, 3), slots.indices.filter { slots[it].content.isShown() })
        assertTrue(slots.all { it.content.locked })
        val node = life.actorsState.getNode(0)
        // Grandpa stands at node 0 shifted by (-80, +50).
        assertEquals(listOf(node.x - 80, node.z + 50), listOf(life.grandpa.worldX, life.grandpa.worldZ))
        assertEquals("winter2", life.grandpa.spine.getSkeleton().getSkin())
        val poses = listOf(life.grandpa, life.grandma, life.dog, life.cat).map { it.tracks()[0]!! }
        assertEquals(listOf("patty_cake/confused", "patty_cake/confused", "idle/howls", "sit/sit_lick_front_start"), poses.map { it.animationName })
        // Poses start at set times: 124/30 ≈ 4.13 s for both grandparents, 56/30 ≈ 1.87 s for the
        // dog, and 0 for the cat.
        assertEquals(listOf(124 / 30f, 124 / 30f, 56 / 30f, 0f), poses.map { it.trackTime })
        assertTrue(life.grandpa.spine.requestColorTransform()[0] < 1f, "tinted")
        village.run(5f)
        // Five seconds later every track time is unchanged, so the poses are held.
        assertEquals(listOf(124 / 30f, 124 / 30f, 56 / 30f, 0f), listOf(life.grandpa, life.grandma, life.dog, life.cat).map { it.tracks()[0]!!.trackTime }, "held still")
    }

    @Test
    fun theSummerShotPosesTheBenchAndThePastureAndOtherIdsSetNothingUp() {
        val village = TestVillage()
        val life = village.life
        village.landscape.shotDirector.playShot("village_spring")
        // The spring shot does not turn shot mode on, so the test turns it on itself before the
        // summer shot.
        assertFalse(GameFlags.shotMode)
        GameFlags.shotMode = true
        village.landscape.shotDirector.playShot("village_summer")
        village.run(5f)
        val held = mapOf(life.grandpa to "bench/bench_sleep_start", life.grandma to "bench/idle", life.dog to "idle/lie_default", life.cat to "idle/tree_idle", life.cow to "pasture/default_head_pinching_grass")
        // Each actor must rest visible on its given clip with the track stopped.
        for ((actor, clip) in held) {
            assertEquals(clip, actor.tracks()[0]!!.animationName)
            assertTrue(actor.tracks()[0]!!.isStopped && actor.isVisible, clip)
        }
        val bench = life.actorsState.getNode(34)
        // The grandparents sit on either side of bench node 34, at x − 25 and x + 25, both at z +
        // 65.
        assertEquals(listOf(bench.x - 25, bench.z + 65), listOf(life.grandpa.worldX, life.grandpa.worldZ))
        assertEquals(listOf(bench.x + 25, bench.z + 65), listOf(life.grandma.worldX, life.grandma.worldZ))
        assertEquals(life.actorsState.getNode(8).x, life.cat.worldX)
    }

    @Test
    fun eachTrackSchedulesItsActorsAndOnlyAutumnHasMusic() {
        for (track in listOf("winter", "autumn", "summer")) {
            val village = TestVillage(track)
            val life = village.life
            village.landscape.shotDirector.playTrack(track)
            val music = village.landscape.getStage().getEffects().getMusicController()
            // Music is on only for autumn, while speed 0.16, range 250 and volume 0.5 are the same
            // for every track.
            assertEquals(listOf(track == "autumn", 0.16f, 250f, 0.5f), listOf(music.isEnabled(), music.getSpeed(), music.getRange(), music.getVolume()))
            village.run(0.1f)
            when (track) {
                "winter" -> {
                    assertIs<RunThroughTask>(life.grandpa.currentScript)
                    assertIs<RestTask>(life.dog.currentScript)
                    assertIs<ActorIdleTask>(life.cat.currentScript)
                    assertIs<FarWalkTask>(life.horse.currentScript)
                    assertEquals(grandma.Grandma.BASE_SPEED, life.grandma.getWalkSpeed())
                    // Grandpa keeps running through for another 2.5 s, switches to a jump task
                    // within 30 s, and shows the jump clip on the next step.
                    village.run(2.5f)
                    assertIs<RunThroughTask>(life.grandpa.currentScript)
                    village.runUntil(30f) { life.grandpa.currentScript is JumpTask }
                    village.run(0.04f)
                    assertEquals("jump", life.grandpa.tracks()[0]!!.animationName)
                }
                "autumn" -> {
                    assertIs<AutumnTask>(life.grandpa.currentScript)
                    assertIs<InstantMilkTask>(life.grandma.currentScript)
                    assertIs<WalkToActorTask>(life.cat.currentScript)
                    assertIs<FlockTask>(life.dog.currentScript)
                    assertTrue("apple/shake_apple_tree" in village.clips(life.grandpa, 20f))
                }
                "summer" -> {
                    // The summer track starts the golden-fish scene and the naked_flowers skin.
                    assertEquals("goldenFish", (life.grandpa.currentScript as FishingScene).fishType)
                    assertEquals("naked_flowers", life.grandpa.getSkinName())
                    assertIs<WalkTask>(life.grandma.currentScript)
                    assertIs<FlowerTask>(life.dog.currentScript)
                    assertIs<FarGrazeTask>(life.cow.currentScript)
                    assertTrue("flowers/sniff" in village.clips(life.dog, 10f))
                }
            }
        }
    }

    @Test
    fun theWinterTrackShowsItsDogAndCatAndTheCatWaits() {
        val village = TestVillage("winter")
        val life = village.life
        village.landscape.shotDirector.playTrack("winter")
        village.run(1f)
        assertTrue(life.dog.isVisible && life.cat.isVisible)
        // On the winter track the cat's waiting script is an idle task, and both dog and cat are
        // visible after 1 s.
        assertIs<ActorIdleTask>(life.cat.getWaitingScript())
    }
}
