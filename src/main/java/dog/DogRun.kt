/*
 * Makes the dog run across the road from x -100, at the road's centre z, to x 100. The run ignores
 * obstacles and the dog is hidden on arrival. The behaviour finishes on its first idle.
 */
package dog

import action.SetGait
import action.Walk as WalkTo
import actors.Human
import geom.WorldPosition
import world.Surface

class DogRun(actor: Human) : DogBehavior(actor) {

    private fun startRunning() {
        dog().setSurface(Surface.Kind.ROAD)
        dog().setWorldPositionXZ(WorldPosition(-100.0f, road().centerZ()))
        setMode(2)
        addAction(DogBehavior.StandUp())
        addAction(SetGait("run"))
        val walkTo = WalkTo((WorldPosition(100.0f, body.worldZ)))
        walkTo.setIgnoreObstacles(true)
        walkTo.setHideOnArrival(true)
        addAction(walkTo)
    }

    override fun doFinish() {
    }

    override fun doStart() {
        makeVisible()
        startRunning()
    }

    override fun doIdle() {
        finish()
    }

    /**
     * The behaviour is made exclusive and its inertia is turned off at construction, before
     * doStart runs.
     */
    init {
        this.setExclusive(true)
        this.physics().setInertiaMode(Human.InertiaMode.NO_INERTIA)
    }
}
