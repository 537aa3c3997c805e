/*
 * Grandpa's bench scene: buildActions queues the walk to his seat at spot 34 and the sit-down.
 * Whenever the queue empties, chooseActions is asked. The first time, it picks a shared scene or a
 * solo nap; the next time, it queues the leave.
 */
package app.scenes.fishing

import action.Animate
import action.LeaveAction
import action.Walk
import actors.Human
import app.npc.grandma.WalkTask
import app.village.pattycake.BenchSleepBehavior
import app.village.pattycake.DuetBase
import app.village.pattycake.PettingBehavior
import app.village.pattycake.SleepOnBenchBehavior
import dog.DogComeTo
import geom.WorldPosition
import village.HumanType

/**
 * Grandpa on the bench (spot 34). Once seated he naps with grandma beside him, or one of them pets
 * the dog, when they are free and have come; otherwise he naps alone. Then he gets up and leaves.
 */
class GrandpaBenchScene(actor: Human) : BaseScene("grandpa_bench", actor) {
    /**
     * Set on the first chooseActions call, so the call after the chosen steps drain leaves instead
     * of choosing again.
     */
    private var seated = false

    override fun buildActions() {
        add(game.benchObject())
        add(Walk(34, WorldPosition(game.benchArea().seatX(actor), 65f)))
        add(Animate("bench/bench_sit"))
    }

    override fun chooseActions() {
        if (seated) return add(LeaveAction())
        seated = true
        val grandma = game.grandma
        val dog = game.dog
        // Grandma is free only while she is hidden and runs no script.
        val grandmaFree = !grandma.isVisible && grandma.currentScript?.isRunning != true
        val dogFree = dog.loader.isLoaded() && dog.currentScript?.isRunning != true
        val choices = ArrayList<() -> Unit>()
        if (grandmaFree) {
            // Each choice starts the partner's script at once; together then holds grandpa's queue
            // until that partner has no steps left, and only then begins the duet.
            choices.add { walkGrandma().let { together(it) { BenchSleepBehavior(this, it, DuetBase.StartMode.BOTH) } } }
            choices.add { walkGrandma().let { together(it) { SleepOnBenchBehavior(this, it, DuetBase.StartMode.BOTH) } } }
        }
        if (dogFree) choices.add { comeDog().let { together(it) { PettingBehavior(it, this, HumanType.GRANDPA) } } }
        if (dogFree && grandmaFree) choices.add {
            val dog = comeDog()
            val petter = walkGrandma()
            together(dog, petter) { PettingBehavior(dog, petter, HumanType.GRANDMA) }
        }
        // With both partners free there are four choices, each with chance 1/4. With neither, he
        // plays the four sleep clips and then the finish clip alone.
        if (choices.isEmpty()) (sleepAnimations() + "bench/bench_sleep_finish").forEach { add(Animation(it)) } else choices.random(random)()
    }

    private fun walkGrandma() = WalkTask(game.grandma, 0).also { game.grandma.runScript(it) }

    private fun comeDog() = DogComeTo(game.dog, 34, WorldPosition(0f, 90f)).also { game.dog.runScript(it) }

    /** One sleep loop on the bench. */
    fun Sleep() = Animation(sleepAnimations()[1])

    companion object {
        // Indexes 1 and 3 are the same idle clip, so a solo nap runs idle, idle2, idle.
        fun sleepAnimations() = listOf("bench/bench_sleep_start", "bench/bench_sleep_idle", "bench/bench_sleep_idle2", "bench/bench_sleep_idle")
    }
}
