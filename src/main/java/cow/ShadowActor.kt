/*
 * Builds the cow as a Human with its own name, skeleton and walk speed, and marks it as an Animal.
 */
package cow

import actors.Human
import landscape.LandscapeView
import village.Animal

/** The cow. */
class ShadowActor(view: LandscapeView) : Human(view), Animal {
    init {
        setName("cow")
        setSkeletonFiles(arrayOf("cow.skel"))
        // A third of the dog's walk speed of 60 and half of grandma's base speed of 40.
        setWalkSpeed(20f)
    }

    override fun getKind() = 1
}
