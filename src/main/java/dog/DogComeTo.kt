package dog

import action.Walk
import geom.WorldPosition

/**
 * The dog comes to a spot of the map and stays there a while, for what others plan for it.
 */
class DogComeTo(dog: Dog, private val spot: Int, private val offset: WorldPosition) : DogBehavior(dog) {
    override fun doStart() {
        makeVisible()
        add(StandUp())
        add(Walk(spot, offset))
    }

    override fun doIdle() = if (time > STAY_SECONDS) finish() else delay(500)

    companion object {
        const val STAY_SECONDS = 15f
    }
}
