package landmark

/**
 * A fixed feature of the village, at depth [baseZ].
 */
class Landmark(private val baseZ: Float) {
    enum class Kind { TREE }

    fun getBaseZ() = baseZ
}
