package geom

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * A position or offset on the village ground: x across, z in depth (or x and height, where a caller
 * says so). The coordinate array is live; the arithmetic returns new positions.
 */
class WorldPosition(x: Float, z: Float) {
    private val array = floatArrayOf(x, z)

    constructor(x: Int, z: Int) : this(x.toFloat(), z.toFloat())
    constructor(x: Float) : this(x, 0f)
    constructor(other: WorldPosition) : this(other.array[0], other.array[1])

    @get:JvmName("coordsArray")
    val coords get() = array
    fun coords() = array
    fun getCoords() = array
    fun values() = array
    fun toArray() = array
    fun getData() = array

    fun add(other: WorldPosition) = WorldPosition(coords[0] + other.coords[0], coords[1] + other.coords[1])
    fun plus(other: WorldPosition) = add(other)
    fun offsetBy(other: WorldPosition) = add(other)
    fun subtract(other: WorldPosition) = WorldPosition(coords[0] - other.coords[0], coords[1] - other.coords[1])
    fun sub(other: WorldPosition) = subtract(other)
    fun multiply(factor: Float) = WorldPosition(coords[0] * factor, coords[1] * factor)
    fun mul(factor: Float) = multiply(factor)
    fun copy() = WorldPosition(this)
    fun length() = hypot(coords[0], coords[1])

    /** Rotated by [degrees]. */
    fun rotate(degrees: Float): WorldPosition {
        val r = Math.toRadians(degrees.toDouble())
        return WorldPosition((coords[0] * cos(r) - coords[1] * sin(r)).toFloat(), (coords[0] * sin(r) + coords[1] * cos(r)).toFloat())
    }

    override fun toString() = "(${coords[0]}, ${coords[1]})"
}
