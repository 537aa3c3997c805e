package app.npc.grandma

import action.Animate
import action.Walk
import geom.WorldPosition
import grandma.Grandma
import task.ActorTask
import task.ReturnHomeBehavior

/** Grandma comes out at her activity level, milks the cow, shown on the pasture (spot 42), with her script's clip, and goes home. */
class InstantMilkTask(grandma: Grandma) : ActorTask("instant_milk", grandma) {
    private var scriptName = "milk"

    fun setScriptName(value: String) { scriptName = value }

    override fun defineSteps() {
        val grandma = actor as Grandma
        grandma.setActivity(getMode())
        if (!grandma.isVisible) {
            grandma.setWorldPositionXZ(spots().spot(Grandma.HOUSE_SPOT).position)
            grandma.setVisible(true)
        }
        actor.life.cow.setWorldPositionXZ(spots().spot(42).position)
        actor.life.cow.setVisible(true)
        add(Walk(42, WorldPosition(-70f, 10f)))
        add(Animate("milk/$scriptName"))
        add(ReturnHomeBehavior())
    }
}
