/*
 * Sets up the tractor actor, walking at 80, and a ride that drives it out and back.
 */
package tractor

import action.Walk
import actors.Human
import landscape.LandscapeView
import village.VillageScript

class TractorActor(view: LandscapeView) : Human(view) {
    init {
        setName("tractor")
        setSkeletonFiles(arrayOf("tractor.skel"))
        setWalkSpeed(80f)
    }
}

/** A ride of the tractor along the road and back. */
class TractorRide(tractor: TractorActor) : VillageScript("tractor_ride", tractor) {
    override fun doStart() {
        actor.setVisible(true)
        add(Walk(-1, geom.WorldPosition(400f, poses.road().centerZ())))
        // The return target is read when the ride starts, before either walk has moved the
        // tractor.
        add(Walk(-1, actor.getWorldPositionXZ()))
    }
}
