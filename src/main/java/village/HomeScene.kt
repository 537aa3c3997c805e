package village

import actors.Human
import app.npc.grandma.GrandmaPlayCat
import app.npc.grandma.GrandmaWander
import rs.lib.mp.spine.SpineTrackEntry
import tractor.TractorRide
import kotlin.random.Random

/**
 * Grandpa and grandma's home: the house door, the pig behind it, grandma, the animals and the
 * tractor of the yard.
 */
class HomeScene(private val life: VillageLife) {
    /** Whether the user may play with the home's actors (such as tapping grandpa). */
    var isInteractive = true
    private val door = Door()
    private val pig = Human(life.view).apply {
        setName("pig")
        setSkeletonFiles(arrayOf("pig.skel"))
        setVisible(false)
    }

    fun getGrandma() = life.grandma
    fun getDoor() = door
    fun getPig() = pig
    fun getContainer() = life.scene
    fun getAnimals() = Animals(listOf(life.cow, life.horse))
    fun getVehicle() = Vehicle()

    /** Grandma comes out of the house to wander or to play with the cat. */
    fun sendGrandmaOut() {
        val grandma = life.grandma
        grandma.runScript(if (Random.nextBoolean()) GrandmaWander(grandma) else GrandmaPlayCat(grandma))
    }

    init {
        pig.whenLoaded { life.scene.addChild(pig) }
    }

    class Door {
        private var actor: Human? = null

        fun getActor() = actor
        fun setActor(value: Human) { actor = value.also { it.setWorldPositionXZ(it.life.actorsState.spot(Human.HOUSE_SPOT).position) } }

        /** Plays [name] now, or after the clip playing when [queued]. */
        fun playAnimation(name: String, timeScale: Float, queued: Boolean = false): SpineTrackEntry? =
            actor?.spine?.setAnimation(0, name, false, queued)?.also { it.timeScale = timeScale }

        fun hasAnimation(name: String) = actor?.spine?.getState()?.hasAnimation(name) ?: false
    }

    class Animals(private val animals: List<Animal>) {
        fun each(action: (Animal) -> Unit) = animals.forEach(action)
    }

    inner class Vehicle {
        fun isBusy() = life.tractor.currentScript?.isRunning == true
        /** A ride of the tractor, which drives it alone whatever [withDriver] says. */
        fun createRideScript(withDriver: Boolean): VillageScript = TractorRide(life.tractor)
    }
}

/**
 * The bench at spot 34: where each person sits on it.
 */
class BenchController {
    private var sitters = LinkedHashSet<Human>()

    /** The seat's x offset from the bench spot: grandpa sits on the left, grandma on the right. */
    fun getOffsetX(actor: Human) = if (actor.name == "grandpa") -25f else 25f
    fun seatX(actor: Human) = getOffsetX(actor)
    fun sit(actor: Human) { sitters.add(actor) }
    fun isTaken(actor: Human) = actor in sitters
}

/**
 * The yard's chickens, fed at a spot.
 */
class Chickens {
    var feedings = 0
        private set
    var spot = -1
        private set

    fun feed(spot: Int) {
        this.spot = spot
        feedings++
    }
}

/**
 * Values kept across runs of the village.
 */
class PersistentData {
    private val timestamps = HashMap<String, Long>()

    /** Stores the current time under [key]. */
    fun setGmtTimestamp(key: String) { timestamps[key] = runtime.Clock.now() }
    fun getGmtTimestamp(key: String) = timestamps[key]
}
