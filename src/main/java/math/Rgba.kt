/*
 * Packs four colour channels into an array, ordered r, g, b, a.
 */
package math

class Rgba(private val r: Float, private val g: Float, private val b: Float, private val a: Float) {
    fun toFloatArray() = floatArrayOf(r, g, b, a)
}
