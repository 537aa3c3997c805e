package app.npc.grandma

import action.Animate
import action.Walk
import geom.WorldPosition
import grandma.Grandma
import task.ActorTask

/** Grandma comes out at her activity level and milks the cow on the pasture (spot 42), with her script's clip. */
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
        add(Walk(42, WorldPosition(-70f, 10f)))
        add(Animate("milk/$scriptName"))
    }
}
