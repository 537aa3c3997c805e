/*
 * Abstract base for village behaviours: public availability and task creation delegate to canRun,
 * true by default, and an abstract createTask.
 */
package village

import actors.Human as SpineActor
import village.IdleSequenceTask as ActorTaskResult

abstract class VillageActorBehavior : VillageTaskBase() {

    fun isAvailable(): Boolean = canRun()

    fun getTaskFor(spineActor: SpineActor) = createTask(spineActor)

    protected open fun canRun(): Boolean = true

    protected abstract fun createTask(spineActor: SpineActor): ActorTaskResult
}
