/*
 * Checks that NativeLandscapeInfos.load fills the shared LandscapeInfoCollection with eleven
 * landscapes in a fixed order, with a seven-day unrewarded trial on exactly the station and ocean
 * entries. It also checks that a second load leaves the count at eleven.
 */
package catalogue

import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame

class LandscapeCatalogueTest {
    @Test
    fun loadPutsTheElevenDescriptionsInOrderWithTheTrialOverrides() {
        NativeLandscapeInfos.load()
        val infos = LandscapeInfoCollection.getAll()
        assertEquals(
            listOf("Classic", "Village", "Town", "Americana", "Station", "Valley", "Seaside", "Airport", "Pagoda", "Ocean", "Sky"),
            infos.map { it.name },
        )
        val trials = infos.filter { it.trialDaysCounter == 7 && !it.rewardedTrial }.map { it.id }
        assertEquals(listOf("com.yowindow.station", "com.yowindow.ocean"), trials)
        assert(infos.filter { it.id !in trials }.all { it.trialDaysCounter == 0 && it.rewardedTrial })
        val village = infos[1]
        assertEquals(listOf(960, 960, 650), listOf(village.width, village.height, village.horizonLevel))
        assertEquals(48, village.actions.size)
        assertEquals(null, infos.last().horizonLevel)
        assertEquals(3, infos[0].about.lines().size)

        // Put replaces by id, so reloading keeps eleven entries, and the village entry is a
        // different object than before.
        NativeLandscapeInfos.load()
        assertEquals(11, LandscapeInfoCollection.getAll().size)
        assertNotSame(village, LandscapeInfoCollection.get("com.yowindow.village2"))
    }
}
