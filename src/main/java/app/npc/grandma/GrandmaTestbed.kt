/*
 * Starts immediately at stage 1, applies the start state, enters from 2 and queues the leave
 * script.
 */
package app.npc.grandma

import actors.Human

class GrandmaTestbed(actor: Human) : GrandmaScript("grandma_testbed", actor) {

    init {
        setStartStage(1)
        setImmediate(true)
    }

    fun playIdle() {
        enterFrom(2)
        queue(createLeaveScript())
    }

    override fun doStart() {
        applyStartState()
        playIdle()
    }
}
