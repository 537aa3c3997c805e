package grandpa

import app.scenes.fishing.Grandpa
import app.scenes.fishing.GrandpaScript
import app.village.pattycake.DuetBase

/**
 * A script of grandpa in a scene with grandma.
 */
abstract class GrandpaScriptBase(name: String, grandpa: Grandpa) : GrandpaScript(name, grandpa) {
    val scene get() = actor.life
    val taskActor get() = actor

    fun startTask(duet: DuetBase) = duet.begin()
}
