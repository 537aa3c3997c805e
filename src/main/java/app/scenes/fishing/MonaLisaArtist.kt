package app.scenes.fishing

import action.LeaveAction
import action.Walk
import actors.Human
import app.npc.grandma.WalkTask
import app.village.pattycake.DuetBase
import app.village.pattycake.MonaLisaBehavior

/**
 * Grandpa paints the Mona Lisa at his easel (spot 10). When grandma is free she sits for him on the
 * bench, and once she is seated the Mona Lisa duet plays; otherwise he paints alone. Then he leaves.
 */
class MonaLisaArtist(actor: Human) : BaseScene("grandpa_mona_lisa", actor) {
    private var painted = false

    override fun buildActions() = add(Walk(10))

    override fun chooseActions() {
        if (painted) return add(LeaveAction())
        painted = true
        val grandma = game.grandma
        if (!grandma.isVisible && grandma.currentScript?.isRunning != true) {
            val sitter = WalkTask(grandma, 0)
            grandma.runScript(sitter)
            together(sitter) { MonaLisaBehavior(this, sitter, DuetBase.StartMode.BOTH) }
        } else {
            (listOf("artist/monalisa/start") + strokes() + "artist/monalisa/finish").forEach { add(Animation(it)) }
        }
    }

    companion object {
        fun strokes() = List(7) { "artist/monalisa/stroke${it + 1}" }
        fun strokesAlt() = List(6) { "artist/monalisa/stroke${it + 1}_alt" }
    }
}
