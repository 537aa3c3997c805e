package village

import dog.Dog
import dog.DogBehavior
import kotlin.random.Random

/**
 * One thing the dog does: doStart queues its opening, then each time the queue is empty another
 * step follows with the script's chance, or the script ends.
 */
abstract class DogActionScript(dog: Dog) : DogBehavior(dog) {
    private var chance = 1f
    private var steps = 0

    fun setChance(value: Float) { chance = value }

    override fun doIdle() {
        if (steps > 0 && Random.nextFloat() >= chance) return finish()
        steps++
        doNextStep()
    }
}
