package world

/**
 * What an actor walks on.
 */
class Surface {
    enum class Kind { GROUND, ROAD }
}
