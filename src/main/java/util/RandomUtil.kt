package util

import kotlin.random.Random

/**
 * Random picks.
 */
object RandomUtil {
    fun <T> pick(items: List<T>): T = items.random(Random)

    fun <T> pickRandom(items: Array<T>): T = items.random(Random)

    /** A uniform value in [from, to]. */
    fun range(from: Float, to: Float) = from + (to - from) * Random.nextFloat()

    /**
     * Runs the first choice whose cumulative weight exceeds a uniform draw in [0, 1); the weights are
     * probabilities, so with a total under 1 nothing runs the rest of the time.
     */
    fun runWeighted(choices: Array<out Pair<Float, () -> Unit>>) {
        val draw = Random.nextFloat()
        var total = 0f
        for ((weight, choice) in choices) {
            total += weight
            if (draw < total) return choice()
        }
    }
}
