/*
 * Runs a single dog petting exchange, always starting both sides. planPartnerScript needs a
 * GrandpaBenchScene or WalkTask depending on human and spends the one pet in remainingPets. Its
 * next call finds zero, pushes FinishTask and sets petted. planScript requires a DogBehavior and
 * queues lying down, a petting animation and a wait until petted is set, after which it only
 * pushes FinishTask.
 */
package app.village.pattycake

import app.npc.grandma.WalkTask
import app.scenes.fishing.GrandpaBenchScene
import dog.DogBehavior
import task.ClearTask
import task.FinishTask
import action.Pause as WaitTask
import village.HumanType as Human
import village.IdleSequenceTask

class PettingBehavior(
    first: IdleSequenceTask,
    second: IdleSequenceTask,
    private val human: Human,
) : DuetBase(first, second, DuetBase.StartMode.BOTH) {
    /**
     * Number of pets still allowed; starts at one, so the partner queues exactly one pet
     * animation.
     */
    private var remainingPets = 1
    private var petted = false

    override fun planScript(s: IdleSequenceTask) {
        val dogScene = s as? DogBehavior ?: throw IllegalArgumentException("Failed requirement.")
        // Set only by the partner's finishing call, so the dog keeps replaying its petting
        // sequence until then.
        if (petted) {
            s.queue.push(FinishTask())
            return
        }
        s.addTask(ClearTask())
        s.addTask(dogScene.Posture(true))
        // Any human other than GRANDPA gets the grandma variant here.
        val animationNameDog = if (human == Human.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"
        s.addTask(dogScene.Animation(animationNameDog))
        s.addTask(dogScene.Animation("idle/lie_default"))
        s.addTask(WaitTask(1000))
    }

    override fun planPartnerScript(s: IdleSequenceTask) {
        if (remainingPets == 0) {
            s.queue.push(FinishTask())
            petted = true
            return
        }
        // First call drops 1 to 0 and queues the pet; the second call takes the finishing branch
        // above.
        remainingPets--
        s.addTask(ClearTask())
        // A human that is neither GRANDPA nor GRANDMA gets only the ClearTask and no pet
        // animation.
        if (human == Human.GRANDPA) {
            val scene = s as? GrandpaBenchScene ?: error("Check failed.")
            s.addTask(scene.Animation("bench/pet_dog"))
        } else if (human == Human.GRANDMA) {
            val scene = s as? WalkTask ?: error("Check failed.")
            s.addTask(scene.Animation("bench/pet_dog"))
        }
    }
}
