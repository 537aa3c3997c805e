package cow

import action.Walk
import task.ActorTask

/** The cow walks out to the far pasture [pasture] (0: spot 42) and grazes there in its graze mode's clips. */
class FarGrazeTask(cow: ShadowActor, private val pasture: Int) : ActorTask("far_graze", cow) {
    private var grazeMode = "graze"

    fun setGrazeMode(value: String) { grazeMode = value }

    override fun defineSteps() {
        actor.setVisible(true)
        add(Walk(PASTURES[pasture % PASTURES.size]))
    }

    override fun doNextStep() = play("pasture/$grazeMode")

    companion object {
        private val PASTURES = listOf(42, 36, 41)
    }
}
