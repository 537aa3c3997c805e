package app.npc.grandma

import action.Animate
import action.Walk
import actors.Human
import geom.WorldPosition
import grandma.Grandma

/**
 * Grandma comes out and walks to her seat on the bench (spot 34) and sits down; in mode 1 she
 * strolls along her route instead. On the bench she waits up to 30 s from her start for a duet to
 * plan her; then, and after a stroll, she goes home.
 */
class WalkTask(grandma: Grandma, private val route: Int) : GrandmaScript("grandma_walk", grandma) {
    private var mode = 0

    fun setMode(value: Int) { mode = value }

    override fun doStart() {
        if (!actor.isVisible) enterFrom(Human.HOUSE_SPOT)
        if (mode == 1) {
            ROUTES[route % ROUTES.size].forEach { queue(Walk(it)) }
        } else {
            queue(Walk(34, WorldPosition(getVillage().benchArea().seatX(actor), 65f)))
            queue(Animate("bench/sit_start"))
        }
    }

    override fun doNextStep() = if (mode == 0 && time < SEATED_SECONDS) delay(500) else queue(createLeaveScript())

    companion object {
        const val SEATED_SECONDS = 30f
        private val ROUTES = listOf(listOf(0, 9, 15, 11), listOf(8, 5, 18))

        fun napAnimations() = listOf("bench/nap_start", "bench/nap_idle", "bench/nap_idle2", "bench/nap_end")
    }
}
