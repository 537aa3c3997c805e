package platform

/**
 * The device the landscape runs on.
 */
object Device {
    var debug = false

    /** Display pixels per layout unit. */
    fun scale() = 1f
}
