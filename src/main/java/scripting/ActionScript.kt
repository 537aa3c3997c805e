package scripting

import actors.Human
import village.IdleSequenceTask

/**
 * A script that plays one of the landscape's actions, rather than a person's own day.
 */
open class ActionScript(id: String, actor: Human) : IdleSequenceTask(id, actor)
