/*
 * Tests the village's two-actor scenes (patty cake, the bench, the Mona Lisa painting and petting
 * the dog) and the go-house task, by running a TestVillage and recording the clips actors start.
 * watch steps the village in 0.02 s frames and logs a track-0 entry whenever the entry object
 * changes. Tests whose outcome varies build new villages until every variant has been seen, up to
 * 30 tries. Depth checks compare an actor's pseudoZ with the partner's worldZ and expect it to be
 * NaN again afterwards.
 */
package duets

import actors.Human
import app.scenes.fishing.GrandpaBenchScene
import app.scenes.fishing.MonaLisaArtist
import app.village.pattycake.PattyCakeDuet
import dog.DogBehavior
import pose.Pose
import task.ActorTask
import testing.TestVillage
import village.VillageActions
import village.VillageGoHouseBehavior
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DuetsTest {
    /** Keeps the dog busy, so that the bench scene cannot pick it. */
    private class Busy(dog: Human) : DogBehavior(dog) {
        /**
         * Doing nothing on idle keeps the dog in this behavior.
         */
        override fun doIdle() {}
    }

    /** Track-0 clips that each actor starts over [seconds], with their time scales; [onFrame] runs every frame. */
    private fun TestVillage.watch(seconds: Float, vararg actors: Human, onFrame: () -> Unit = {}): Map<Human, List<Pair<String, Float>>> {
        val seen = actors.associateWith { ArrayList<Pair<String, Float>>() }
        val last = HashMap<Human, Any?>()
        // Runs 50 frames per second, so 45 s gives 2250 frames of 0.02 s.
        repeat((seconds * 50).toInt()) {
            run(0.02f)
            onFrame()
            for (actor in actors) {
                val entry = actor.tracks()[0] ?: continue
                // put returns the previous entry. A different object means a new start, so a clip
                // restarted under the same name is logged again.
                if (last.put(actor, entry) !== entry) seen.getValue(actor).add(entry.animationName to entry.timeScale)
            }
        }
        return seen
    }

    @Test
    fun pattyCakeClapsFasterThenConfusesAndConsolesThenBothWalkHome() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val grandma = village.life.grandma
        village.quiet()
        VillageActions.play(village.life, "patty_cake")
        // The action gives both actors a script at once, and both are kept to check at the end.
        val scripts = listOf(grandpa.currentScript!!, grandma.currentScript!!)
        var hidden = false
        var depth = Float.NaN
        val clips = village.watch(45f, grandpa, grandma) {
            // Set once grandma is invisible while grandpa's grandma slot points at her.
            if (!grandma.isVisible && grandpa.slotActor("grandma") === grandma) hidden = true
            // Takes the first non-NaN pseudoZ of grandpa against grandma's worldZ. The -1 expected
            // below puts him one unit behind her.
            if (depth.isNaN() && !grandpa.pseudoZ.isNaN()) depth = grandpa.pseudoZ - grandma.worldZ
        }
        val grandpaClips = clips.getValue(grandpa).map { it.first }.filter { it.startsWith("patty_cake") }
        assertEquals("patty_cake/start", grandpaClips.first())
        assertTrue(grandpaClips.containsAll(listOf("patty_cake/default")) && grandpaClips.any { it.startsWith("patty_cake/confused") })
        assertTrue(grandpaClips.last().startsWith("patty_cake/consolation"))
        // The time scales of the default and confused claps must be 1.5 and then 3, in that order
        // of first use.
        val tempo = clips.getValue(grandpa).filter { it.first.startsWith("patty_cake/confused") || it.first == "patty_cake/default" }.map { it.second }
        assertEquals(listOf(1.5f, 3f), tempo.distinct(), "the claps speed up after two taps")
        assertTrue(hidden, "grandpa's frame of grandma hid her")
        assertEquals(-1f, depth, "grandpa goes behind grandma")
        assertTrue(grandpa.pseudoZ.isNaN())
        // Either actor may dance. The checked one is grandma if she played a dance clip, and
        // grandpa otherwise.
        val dancer = if (clips.getValue(grandma).any { it.first.startsWith("dance/") }) grandma else grandpa
        assertTrue(clips.getValue(dancer).any { it.first.startsWith("dance/") || it.first.startsWith("joy/") })
        assertTrue(scripts.all { it.isDone }, "both walked home")
    }

    @Test
    fun grandpaOpensThePattyCakeWhenHeBeginsFromComingOutOfTheHouse() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        village.quiet()
        // Starting hidden in the house, grandpa's first clip must be a home_out, before
        // patty_cake/start.
        grandpa.hideInHome()
        VillageActions.play(village.life, "patty_cake")
        val clips = village.watch(5f, grandpa).getValue(grandpa).map { it.first }
        assertTrue(clips.first().startsWith("home_out"))
        assertEquals("patty_cake/start", clips.first { it.startsWith("patty_cake") })
    }

    @Test
    fun afterConsolation2GrandmaWaitsForGrandpasPartAndOnceHomeStaysHidden() {
        var village: TestVillage
        // Builds villages until the duet bound to grandpa's script does not use the alt lines, the
        // variant this test checks.
        do {
            village = TestVillage().apply { quiet() }
            VillageActions.play(village.life, "patty_cake")
            // The duet appears on grandpa's script only some time after play, so the loop waits up
            // to 10 s for it.
            village.runUntil(10f) { village.life.grandpa.currentScript?.duet != null }
        } while ((village.life.grandpa.currentScript!!.duet as PattyCakeDuet).isUsingAltLines)
        val grandpa = village.life.grandpa
        val grandma = village.life.grandma
        val herScript = grandma.currentScript!!
        val whileHisPartPlays = ArrayList<String>()
        var shownWithNoScript = false
        village.watch(40f, grandpa, grandma) {
            if (grandpa.tracks()[0]?.animationName == "patty_cake/consolation2") grandma.tracks()[0]?.let { whileHisPartPlays.add(it.animationName) }
            if (herScript.isDone && grandma.isVisible && grandma.currentScript == null) shownWithNoScript = true
        }
        // While his consolation2 plays, her only clip outside patty_cake must be idle/0.
        assertEquals(listOf("idle/0"), whileHisPartPlays.distinct().filter { !it.startsWith("patty_cake") })
        assertTrue(herScript.isDone, "she went home")
        assertFalse(shownWithNoScript, "once home she stays in the house")
    }

    @Test
    fun onTheBenchTheyNapAndSleepByTheirLoopsAndWake() {
        val seen = HashSet<String>()
        var tries = 0
        // Builds up to 30 villages until both outcomes appear: grandma naps beside grandpa, or she
        // sleeps on the bench.
        while (seen.size < 2 && tries++ < 30) {
            val village = TestVillage()
            village.life.dog.runScript(Busy(village.life.dog))
            village.quiet()
            val grandpa = village.life.grandpa
            val grandma = village.life.grandma
            grandpa.startScript(GrandpaBenchScene(grandpa))
            var grandmaDepth = Float.NaN
            var grandpaDepth = Float.NaN
            val clips = village.watch(30f, grandpa, grandma) {
                // Each depth is the first non-NaN pseudoZ minus the partner's worldZ, where 1
                // means in front.
                if (grandmaDepth.isNaN() && !grandma.pseudoZ.isNaN()) grandmaDepth = grandma.pseudoZ - grandpa.worldZ
                if (grandpaDepth.isNaN() && !grandpa.pseudoZ.isNaN()) grandpaDepth = grandpa.pseudoZ - grandma.worldZ
            }
            val grandmaClips = clips.getValue(grandma).map { it.first }
            val grandpaClips = clips.getValue(grandpa).map { it.first }
            if ("bench/nap_start" in grandmaClips) {
                seen.add("bench sleep")
                // In the nap outcome, grandpa's clips containing "sleep" must be exactly the
                // scene's sleep set plus bench_sleep_finish.
                assertEquals(GrandpaBenchScene.sleepAnimations().toSet() + "bench/bench_sleep_finish", grandpaClips.filter { it.contains("sleep") }.toSet())
                assertEquals(listOf("bench/nap_start", "bench/nap_idle", "bench/nap_idle2", "bench/nap_end"), grandmaClips.filter { it.startsWith("bench/nap") })
                assertEquals(1f, grandmaDepth, "grandma in front of grandpa")
            } else if ("bench/sleep_start" in grandmaClips) {
                seen.add("sleep on bench")
                assertEquals("bench/sleep_finish", grandmaClips.last { it.startsWith("bench/sleep") })
                assertTrue(grandpaClips.count { it == "bench/bench_sleep_idle" } >= 1)
                assertEquals(1f, grandpaDepth, "grandpa in front of grandma")
            }
            // After 30 s, both depth overrides must be NaN again in either outcome.
            assertTrue(grandma.pseudoZ.isNaN() && grandpa.pseudoZ.isNaN(), "depth reset")
        }
        assertEquals(setOf("bench sleep", "sleep on bench"), seen)
    }

    @Test
    fun grandpaPaintsTheMonaLisaWhileGrandmaPosesAndReacts() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val grandma = village.life.grandma
        village.quiet()
        val artist = MonaLisaArtist(grandpa)
        grandpa.startScript(artist)
        var atNine = false
        val clips = village.watch(40f, grandpa, grandma) {
            // Set if grandpa ever comes within 1 of spot 9.
            if (village.life.actorsState.spot(9).position.subtract(grandpa.getWorldPositionXZ()).length() < 1f) atNine = true
        }.mapValues { (_, seen) -> seen.map { it.first } }
        val painting = clips.getValue(grandpa).filter { it.startsWith("artist/") }
        assertEquals("artist/monalisa/start", painting.first())
        assertEquals(listOf("artist/monalisa/stroke7", "artist/monalisa/finish"), painting.takeLast(2))
        // Exactly six of grandpa's artist clips must be _alt variants.
        assertEquals(6, painting.count { it.endsWith("_alt") })
        assertEquals(listOf("monalisa/start", "monalisa/idle", "monalisa/reaction"), clips.getValue(grandma).filter { it.startsWith("monalisa/") }.distinct())
        assertTrue(atNine && artist.isDone)
    }

    @Test
    fun theDogLiesAndIsPettedOnceByGrandpaOrGrandma() {
        val petters = HashSet<String>()
        var tries = 0
        while (petters.size < 2 && tries++ < 30) {
            val village = TestVillage()
            val grandpa = village.life.grandpa
            val dog = village.life.dog
            village.quiet()
            dog.setPose(Pose.SIT)
            grandpa.startScript(GrandpaBenchScene(grandpa))
            val clips = village.watch(40f, dog, grandpa, village.life.grandma)
            val dogClips = clips.getValue(dog).map { it.first }
            val petting = dogClips.filter { it.startsWith("lie/petting_") }
            // A village where nobody pets the dog is skipped without failing.
            if (petting.isEmpty()) continue
            assertEquals(1, petting.size)
            assertEquals("lie/on_paws/start", dogClips[dogClips.indexOf(petting[0]) - 1])
            assertEquals("sit/end", dogClips[dogClips.lastIndexOf("walk") - 1], "the sitting dog stands up before it walks to the bench")
            val human = if (petting[0] == "lie/petting_grandpa") grandpa else village.life.grandma
            assertEquals(1, clips.getValue(human).count { it.first == "bench/pet_dog" })
            // The name must be grandpa or grandma for the final set to match.
            petters.add(human.name)
            // Waits for the dog's script to end before the next village is built.
            village.runUntil(30f) { dog.currentScript == null }
        }
        assertEquals(setOf("grandpa", "grandma"), petters)
    }

    @Test
    fun theGoHouseTaskIdlesGoesToTheHouseAndReturnsHome() {
        val village = TestVillage()
        val grandma = village.life.grandma
        grandma.setVisible(true)
        // The task's queue must hold an idle, a walk and a return home, in that order. Once it is
        // done, grandma is hidden at exactly spot 2's position.
        val task = VillageGoHouseBehavior().getTaskFor(grandma) as ActorTask
        grandma.runTask(task)
        assertEquals(listOf("IdleBehavior", "Walk", "ReturnHomeBehavior"), task.queue.map { it.javaClass.simpleName })
        village.runUntil(30f) { task.isDone }
        assertFalse(grandma.isVisible)
        assertEquals(village.life.actorsState.spot(2).position.coords().toList(), grandma.getWorldPositionXZ().coords().toList())
    }
}
