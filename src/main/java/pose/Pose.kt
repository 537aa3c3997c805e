package pose

import action.Action

/**
 * The dog's poses, in the order it rises to lie: comparisons rely on it.
 */
enum class Pose { STAND, SIT, LIE, LIE_ON_PAWS }

object Facing {
    /** Turns the actor to [direction] (1 towards -x, 2 towards +x); 0 keeps its facing. */
    class Turn(private val direction: Int) : Action() {
        override fun start() {
            if (direction != 0) owner().actor.direction = direction
            done()
        }
    }
}
