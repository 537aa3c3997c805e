package app.scenes.fishing

import action.Animate
import action.SetGait
import action.Walk
import actors.Human
import geom.WorldPosition
import task.ActorTask

/** Runs across the view along its route at the road's depth, from off the left edge to off the right. */
class RunThroughTask(actor: Human) : ActorTask("run_through", actor) {
    private var routeName = "run_through"

    fun setRouteName(value: String) { routeName = value }

    override fun defineSteps() {
        val z = poses.road().centerZ() - 60f
        actor.setWorldPositionXZ(WorldPosition(-600f, z))
        actor.setVisible(true)
        add(SetGait("run"))
        add(Walk(WorldPosition(600f, z)))
    }
}

/** Plays its action's clip once, where the actor is. */
class JumpTask(actor: Human) : ActorTask("jump", actor) {
    private var clip = "jump"

    fun setActionName(value: String) { clip = value }

    override fun defineSteps() = add(Animate(clip))
}

/** Grandpa's autumn task: he goes to the apple tree (spot 8) and shakes it, [shakes] times. */
class AutumnTask(grandpa: Grandpa, private val shakes: Int) : ActorTask("grandpa_autumn", grandpa) {
    private var scenario = "autumn"

    fun setScenario(value: String) { scenario = value }

    override fun defineSteps() {
        add(Walk(8, WorldPosition(60f, 20f)))
        add(pose.Facing.Turn(1))
        repeat(shakes) { add(Animate("apple/shake_apple_tree")) }
        add(Animate("$scenario/joy"))
    }
}
