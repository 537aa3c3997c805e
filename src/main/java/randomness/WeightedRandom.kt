package randomness

import kotlin.random.Random

/**
 * Picks an item with probability weight / total weight.
 */
class WeightedRandom<T>(private val items: Array<out Pair<Float, T>>) {
    fun next(): T {
        var draw = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, item) in items) {
            draw -= weight
            if (draw < 0f) return item
        }
        return items.last { it.first > 0f }.second
    }
}

/**
 * Uniform picks in 0 until n that avoid the previous pick.
 */
class NonRepeatingRandom(private var previous: Int) {
    fun next(n: Int): Int {
        if (n < 2) return 0
        val pick = Random.nextInt(n - 1)
        previous = if (pick >= previous) pick + 1 else pick
        return previous
    }
}
