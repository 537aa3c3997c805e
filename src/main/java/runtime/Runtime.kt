package runtime

import core.Threads

/**
 * The virtual clock of the running host, in milliseconds.
 */
object Clock {
    fun now(): Long = Threads.current()?.time ?: 0L
}

/**
 * Debug switches; all off in a normal run.
 */
object Debug {
    var enabled = false
    var production = true
    var isFrozen = false
    var isRestartDisabled = false
    var isRandomScriptsDisabled = false
    private val scriptsOnHold = Switch()

    fun getScriptsOnHold() = scriptsOnHold

    class Switch {
        private var on = false

        fun getValue() = on
        fun setValue(value: Boolean) { on = value }
    }
}
