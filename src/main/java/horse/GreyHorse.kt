/*
 * Sets up the horse as a Human that is also an Animal of kind 25.
 */
package horse

import actors.Human
import landscape.LandscapeView
import village.Animal

class GreyHorse(view: LandscapeView) : Human(view), Animal {
    init {
        setName("horse")
        setSkeletonFiles(arrayOf("horse.skel"))
        setWalkSpeed(35f)
    }

    override fun getKind() = 25
}
