// Stand-in for the engine's thread loops: the only loop is the host's ticker (virtual time).
package core

import timer.Ticker

object Threads {
    fun current(): Ticker? = Ticker.current
}
