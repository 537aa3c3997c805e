/*
 * Maps a landscape action id to what the village's actors do for it. Most ids start a script or
 * clip on grandpa, while others go to grandma, the dog or the tractor. An id with no branch does
 * nothing. The cast comes from the given VillageLife, so play needs a life that is already built.
 */
package village

import app.dog.lie.LieDog
import app.dog.sit.SitDog
import app.npc.grandma.GrandmaPlayCat
import app.npc.grandma.GrandmaTestbed
import app.npc.grandma.GrandmaWander
import app.scenes.fishing.DogFetchScene
import app.scenes.fishing.GrandpaSnowballScene
import app.scenes.fishing.SnowmanScene
import app.village.pattycake.PattyCakeDuet
import dog.DogRun
import geom.WorldPosition
import kotlin.random.Random

/**
 * The landscape actions whose code the village holds; the other ids are left alone.
 */
object VillageActions {
    fun play(life: VillageLife, id: String) {
        val grandpa = life.grandpa
        val grandma = life.grandma
        val dog = life.dog
        when (id) {
            "fish" -> grandpa.playFish(0)
            "snowman" -> grandpa.startScript(SnowmanScene(grandpa).apply { setFlag(2) })
            "mona", "artist" -> grandpa.playPaint()
            "bench" -> grandpa.playSit(0)
            "book" -> grandpa.playRead(0)
            "workout" -> grandpa.playStretch(0)
            "dog_play" -> grandpa.startScript(DogFetchScene(grandpa))
            "@snowball" -> grandpa.startScript(GrandpaSnowballScene(grandpa))
            // While a patty cake plays, its action is left alone.
            "patty_cake" -> if (grandpa.currentTask() == null && grandma.currentTask() == null) {
                val partner = PattyCakeDuet.GrandmaActor()
                // Before either part runs, grandma is moved to grandpa's position shifted along x
                // by the partner's distance, with the same z, so both tasks start at the duet's
                // spacing.
                grandma.setWorldPositionXZ(grandpa.getWorldPositionXZ().add(WorldPosition(partner.distance, 0f)))
                grandpa.runTask(PattyCakeDuet.GrandpaActor().getTaskFor(grandpa))
                grandma.runTask(partner.getTaskFor(grandma))
            }
            "grandma" -> grandma.runScript(GrandmaWander(grandma))
            "@grandma_cat_play" -> grandma.runScript(GrandmaPlayCat(grandma))
            "#test_grandma" -> grandma.runScript(GrandmaTestbed(grandma))
            "dog" -> dog.runScript(when (Random.nextInt(3)) { 0 -> LieDog(dog); 1 -> SitDog(dog); else -> DogRun(dog) })
            "tractor" -> life.tractor.runScript(life.homeScene.getVehicle().createRideScript(true))
        }
    }
}
