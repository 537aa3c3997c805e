/*
 * Maps each human type to the name of its bench.
 */
package app.dog.events

import village.HumanType

object BenchNames {
    fun benchFor(human: HumanType): String = when (human) {
        HumanType.GRANDPA -> "grandpa_bench"
        HumanType.GRANDMA -> "grandma_bench"
    }
}
