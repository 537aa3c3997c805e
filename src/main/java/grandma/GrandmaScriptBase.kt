package grandma

import app.npc.grandma.GrandmaScript

/**
 * A script of grandma in a scene with grandpa.
 */
abstract class GrandmaScriptBase(name: String, grandma: Grandma) : GrandmaScript(name, grandma) {
    val grandma get() = actor as Grandma
    val scene get() = actor.life
    val taskActor get() = actor
}
