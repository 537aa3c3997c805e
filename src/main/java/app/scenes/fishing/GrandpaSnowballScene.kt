package app.scenes.fishing

import actors.Human
import app.npc.grandma.GrandmaSnowball
import app.village.pattycake.DuetBase
import app.village.pattycake.SnowballBehavior

/**
 * Grandpa's snowball fight with grandma: he holds the "snowball" activity, brings grandma out to
 * it, and the snowball duet plays the fight until he ends the sequence.
 */
class GrandpaSnowballScene(actor: Human) : BaseScene("grandpa_snowball", actor) {

    fun snowballItem() = "snowball"

    /** Ends the fight. */
    fun endSequence() = finish()

    override fun buildActions() {
        actor.enterActivity(ACTIVITY)
        val grandma = game.grandma
        val partner = GrandmaSnowball(grandma)
        grandma.runScript(partner)
        SnowballBehavior(this, partner, DuetBase.StartMode.BOTH).apply { bindActivity(ACTIVITY) }.begin()
    }

    override fun doFinish() = actor.leaveActivity()

    companion object {
        const val ACTIVITY = "snowball"
    }
}
