package runtime

/**
 * Switches of the running game.
 */
object GameFlags {
    /** On while the landscape is posed for a still shot: no script starts or moves. */
    var shotMode = false
}
