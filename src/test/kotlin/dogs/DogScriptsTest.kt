/*
 * Exercises pose changes and three dog scripts on a Dog placed in a TestVillage. It checks which
 * clips a pose transition plays and when the pose switches, how LieDog opens, SitDog's weighted
 * choice of next step, and DogRun's path along the road. Clips are read from track 0 and from
 * village.clips over a span of seconds.
 */
package dogs

import action.Animate
import app.dog.lie.LieDog
import app.dog.sit.SitDog
import dog.Dog
import dog.DogRun
import pose.Pose
import testing.TestVillage
import village.DogActionScript
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DogScriptsTest {
    private val village = TestVillage()
    private val dog = Dog(village.view).also { village.run(0.1f) }

    /** Changes the dog's pose, then plays a marker clip. */
    private class ChangePose(dog: Dog, val target: Pose) : DogActionScript(dog) {
        override fun doStart() {
            queue(Animate("marker"))
            // The pose script is put at the head of the queue after marker was queued, so the
            // transition clips play before marker.
            taskQueue().addFirst(dog().createPoseScript(target))
        }
    }

    @Test
    fun aPoseChangePlaysItsTransitionsAheadOfTheQueueAndSetsThePoseAfterThem() {
        val expected = mapOf(
            (Pose.STAND to Pose.SIT) to listOf("sit/start"),
            (Pose.STAND to Pose.LIE) to listOf("lie/start"),
            (Pose.STAND to Pose.LIE_ON_PAWS) to listOf("lie/on_paws/start"),
            (Pose.SIT to Pose.LIE) to listOf("lie/sit_to_default"),
            (Pose.SIT to Pose.LIE_ON_PAWS) to listOf("lie/on_paws/sit_start"),
            (Pose.LIE to Pose.LIE_ON_PAWS) to listOf("lie/default_to_on_paws"),
            (Pose.LIE_ON_PAWS to Pose.LIE) to listOf("lie/on_paws_to_default"),
            (Pose.LIE_ON_PAWS to Pose.SIT) to listOf("lie/on_paws/sit_end"),
            (Pose.LIE to Pose.SIT) to listOf("lie/default_to_sit"),
            (Pose.SIT to Pose.STAND) to listOf("sit/end"),
            (Pose.LIE to Pose.STAND) to listOf("lie/end"),
            (Pose.LIE_ON_PAWS to Pose.STAND) to listOf("lie/on_paws/end"),
        )
        // Tries every pair of poses, including same-pose pairs. A pair missing from expected must
        // play only marker.
        for (from in Pose.entries) for (to in Pose.entries) {
            dog.setPose(from)
            val script = ChangePose(dog, to)
            dog.runScript(script)
            village.run(0.5f)
            // Half a second in, the old pose is still reported, because the pose changes only
            // after its transitions.
            assertEquals(from, dog.getPose(), "pose reported before the transition played")
            val clips = listOf(dog.tracks()[0]!!.animationName) + village.clips(dog, 3f)
            // distinct folds repeats of a clip, so the comparison is by order of first appearance.
            assertEquals((expected[from to to] ?: emptyList()) + "marker", clips.distinct(), "$from to $to")
            assertEquals(to, dog.getPose())
        }
    }

    @Test
    fun lieDogLiesOnItsPawsThenPlaysLieAnimations() {
        dog.runScript(LieDog(dog))
        val clips = village.clips(dog, 20f)
        assertEquals("lie/on_paws/start", clips.first())
        assertEquals(Pose.LIE_ON_PAWS, dog.getPose())
        assertTrue(clips.drop(1).all { it.startsWith("lie/") })
    }

    @Test
    fun sitDogSitsThenPicksItsNextStepByTheWeights() {
        val sit = SitDog(dog)
        dog.runScript(sit)
        village.runUntil(5f) { dog.getPose() == Pose.SIT }
        assertTrue(sit.isRunning)
        // The queue is emptied so that each doNextStep leaves at most one step. Each class's share
        // of 2000 draws must lie within 0.04 of its weight; for example, sit at 0.6 expects about
        // 1200.
        sit.taskQueue().clear()
        val picks = HashMap<String, Int>()
        repeat(2000) {
            sit.doNextStep()
            val step = sit.taskQueue().pollFirst()
            // Any step that is not an Animate counts as counted, and an Animate is a scratch only
            // by that exact clip name.
            val kind = when {
                step == null -> "none"
                step is Animate && step.animName == "sit/old/scratching_behind_the_ear" -> "scratch"
                step is Animate -> "sit"
                else -> "counted"
            }
            picks[kind] = (picks[kind] ?: 0) + 1
        }
        for ((kind, share) in mapOf("sit" to 0.6, "scratch" to 0.1, "counted" to 0.1, "none" to 0.2)) {
            assertEquals(share, (picks[kind] ?: 0) / 2000.0, 0.04, kind)
        }
    }

    @Test
    fun theRoadRunCrossesOnTheRoadCentreAndHidesOnArrival() {
        dog.runScript(DogRun(dog))
        val roadZ = village.life.actorsState.road().centerZ()
        village.run(0.04f)
        assertTrue(dog.isVisible)
        // Right after starting, the dog is visible, left of x -90, and exactly at the road
        // centre's z.
        assertTrue(dog.worldX < -90f, "x ${dog.worldX}")
        assertEquals(roadZ, dog.worldZ)
        village.run(0.5f)
        assertTrue(dog.worldX > -90f && dog.worldX < 100f, "x ${dog.worldX}")
        // The run ends at x 100, where the dog is hidden, still at the road's z.
        village.runUntil(10f) { dog.worldX == 100f }
        assertEquals(roadZ, dog.worldZ)
        assertFalse(dog.isVisible)
    }
}
