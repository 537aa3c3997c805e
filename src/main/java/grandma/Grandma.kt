package grandma

import actors.Human
import landscape.LandscapeView

class Grandma(view: LandscapeView) : Human(view) {
    init {
        setName("grandma")
        setSkeletonFiles(arrayOf("grandma.skel"))
        setWalkSpeed(BASE_SPEED)
    }

    /** How lively she is: her walk speed in thirds of the usual one, so 3 is her usual speed. */
    fun setActivity(level: Int) = setWalkSpeed(BASE_SPEED * level / 3f)

    companion object {
        const val BASE_SPEED = 40f
        const val HOUSE_SPOT = Human.HOUSE_SPOT
    }
}
