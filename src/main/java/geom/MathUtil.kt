package geom

/**
 * Interpolation helpers.
 */
object MathUtil {
    /** Where [value] lies from [a] to [b]: 0 at a, 1 at b, unclamped. */
    fun inverseLerp(value: Float, a: Float, b: Float) = (value - a) / (b - a)

    fun normalize(value: Float, min: Float, max: Float) = inverseLerp(value, min, max)

    /** [inverseLerp] clamped to 0..1. */
    fun progress(value: Float, a: Float, b: Float) = inverseLerp(value, a, b).coerceIn(0f, 1f)

    fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        val t = progress(x, edge0, edge1)
        return t * t * (3 - 2 * t)
    }

    /** The area under the straight line from [p0] to [p1]: the distance covered as speed goes from p0's to p1's. */
    fun integrate(p0: WorldPosition, p1: WorldPosition) =
        (p1.coords()[0] - p0.coords()[0]) * (p0.coords()[1] + p1.coords()[1]) / 2f
}
