/*
 * Checks that the village landscape adds its actors to the scene only after loading, and that the
 * season decides which of them show and which skin the tree wears. It also checks that a life
 * disposed while still loading adds nothing, and that debug and trace children appear only under
 * their settings. Tests that must see the state before anything loads pass warmUp = false, so that
 * no tick has run yet.
 */
package village

import rs.lib.mp.pixi.Container
import runtime.Debug
import testing.TestVillage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VillageStartTest {
    private val cast = setOf(
        "door", "tree_spn", "tree_add_spn", "well_spn", "stump_spn", "snowman_spn", "orange_tree", "chicken",
        "cow", "dog", "grandma", "grandpa", "horse", "reset", "tractor",
    )

    /**
     * Only the scene's direct named children are counted; deeper objects are found with
     * findByName.
     */
    private fun names(village: TestVillage) = village.life.scene.getChildren().mapNotNull { it.name }.toSet()

    @Test
    fun theLandscapeBuildsTheVillageAndEachActorJoinsOnceLoaded() {
        for (season in listOf("winter", "summer")) {
            // With no tick run yet, the load tasks cannot have finished, so none of the cast is in
            // the scene.
            val village = TestVillage(season, warmUp = false)
            assertTrue(names(village).intersect(cast).isEmpty())
            assertNull(village.life.grandpa.script)
            // One 0.1 s tick lets the loads finish and the actors join.
            village.run(0.1f)
            assertTrue(names(village).containsAll(cast), "${cast - names(village)}")
            assertNotNull(village.life.grandpa.script, "grandpa starts his day once loaded")
            val tree = village.life.tree.spine
            assertEquals(6, tree.getStateData().events("shake_apple_tree_mega").count { it.second == "snd" })
            val scene = village.life.scene
            val winter = season == "winter"
            // In winter the snowman and the extra tree show, and in summer both are hidden.
            assertEquals(winter, scene.findByName("snowman_spn")!!.isVisible)
            assertEquals(winter, scene.findByName("tree_add_spn")!!.isVisible)
            assertEquals(season, tree.getSkeleton().getSkin())
        }
    }

    @Test
    fun nothingJoinsWhenTheLifeIsDisposedWhileLoading() {
        val village = TestVillage(warmUp = false)
        // Disposed before any tick, while the loads are pending; a full second then gives them
        // time to finish.
        village.life.dispose()
        village.run(1f)
        assertTrue(names(village).intersect(cast).isEmpty(), "${names(village)}")
    }

    @Test
    fun theMoodIndicatorIsOnlyInADebugRunAndTheTraceFollowsTheSetting() {
        fun indicator(village: TestVillage) = village.life.grandpa.getChildren()
            .filterIsInstance<Container>().firstNotNullOfOrNull { it.findByName("mood_indicator") }
        assertNull(indicator(TestVillage()))
        try {
            // Debug flags are global, so the finally block sets them back to enabled false and
            // production true for the villages built later.
            Debug.enabled = true
            Debug.production = false
            val bar = indicator(TestVillage())!!.parent!!
            assertFalse(bar.isVisible)
        } finally {
            Debug.enabled = false
            Debug.production = true
        }
        // The setup lambda runs before landscape.start(), so tracing is on when the actors are
        // built.
        val traced = TestVillage { landscape.setTraceEnabled(true) }
        assertNotNull(traced.life.scene.findByName("grandpa_trace"))
        assertNotNull(traced.life.grandma.trace)
        assertNull(TestVillage().life.grandpa.trace)
    }
}
