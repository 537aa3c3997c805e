package color

import math.Rgba

/**
 * Colour transforms: eight floats, RGBA multipliers then RGBA offsets.
 */
object ColorTransformUtil {
    fun copy(transform: FloatArray) = transform.copyOf()

    fun fromAlpha(alpha: Float) = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    /** Multiplies the RGB channels by [brightness] + 1, so 0 leaves them unchanged. */
    fun brightnessTransform(brightness: Float) = floatArrayOf(1f + brightness, 1f + brightness, 1f + brightness, 1f, 0f, 0f, 0f, 0f)

    /** Multiplies the RGB channels by the 0xRRGGBB colour [rgb]. */
    fun tintTransform(rgb: Int) = floatArrayOf(channel(rgb, 16), channel(rgb, 8), channel(rgb, 0), 1f, 0f, 0f, 0f, 0f)

    /** A copy of [transform] with its multipliers scaled by [rgba]. */
    fun tint(transform: FloatArray, rgba: Rgba): FloatArray {
        val result = transform.copyOf()
        val c = rgba.toFloatArray()
        for (i in 0..3) result[i] *= c[i]
        return result
    }

    /** Tints [transform] in place towards the colour [rgb] by [amount] (0 to 1). */
    fun tint(transform: FloatArray, rgb: Int, amount: Float) {
        for (i in 0..2) transform[i] *= 1f - amount + amount * channel(rgb, 16 - 8 * i)
    }

    private fun channel(rgb: Int, shift: Int) = (rgb shr shift and 0xFF) / 255f
}

fun createColorTransform(alpha: Float) = ColorTransformUtil.fromAlpha(alpha)

/**
 * Easing curves.
 */
object Easing {
    /** Eases from 0 to 1 over [duration], with the curve's [power] (0.5 rises fast, then slows). */
    fun interpolate(time: Float, duration: Float, power: Float): Float =
        Math.pow((time / duration).coerceIn(0f, 1f).toDouble(), power.toDouble()).toFloat()
}
