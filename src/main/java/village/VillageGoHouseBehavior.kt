/*
 * Behaviour built with weight 2 and priority 1 whose task runs three steps in the order added: an
 * idle step, a go-house step the actor itself creates, then a return-home step.
 */
package village

import actors.Human as SpineActor
import action.IdleBehavior
import task.ReturnHomeBehavior
import task.ActorTask

class VillageGoHouseBehavior: VillageActorBehavior() {

    init {
        setWeight(2)
        setPriority(1)
    }

    override fun createTask(spineActor: SpineActor): ActorTask {
        return GoHouseTask(spineActor)
    }

    class GoHouseTask internal constructor(actor: SpineActor): ActorTask("goHouse", actor) {

        override fun defineSteps() {
            addStep(IdleBehavior())
            addStep(actor.createGoHouseStep())
            addStep(ReturnHomeBehavior())
        }
    }
}
