package direction

/**
 * Facing directions: 1 towards -x, 2 towards +x.
 */
object DirectionUtil {
    fun opposite(direction: Int) = if (direction == 1) 2 else 1

    /** The x sign of [direction]. */
    fun sign(direction: Int) = if (direction == 1) -1f else 1f
}
