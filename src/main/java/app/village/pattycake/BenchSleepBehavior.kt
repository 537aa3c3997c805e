/*
 * Builds a fixed bench nap for two actors: planScript requires a GrandpaBenchScene and queues four
 * sleep animations, each followed by a ClearTask, then a wake-up animation and FinishTask.
 * planPartnerScript requires a WalkTask and queues four nap animations the same way. The partner's
 * done callback places its actor just above the first npc in pseudoZ, and clearPseudoZ resets that
 * depth to NaN.
 */
package app.village.pattycake

import app.npc.grandma.WalkTask
import app.scenes.fishing.GrandpaBenchScene
import task.ClearTask
import task.FinishTask
import village.IdleSequenceTask

class BenchSleepBehavior(
    first: IdleSequenceTask,
    second: IdleSequenceTask,
    startNow: StartMode
) : DuetBase(first, second, startNow) {

    override fun planScript(s: IdleSequenceTask) {
        val scene = s as? GrandpaBenchScene ?: throw IllegalArgumentException("Failed requirement.")

        // 4 loops sleeping
        repeat(4) {
            // it runs 0 to 3, so sleepAnimations() must return at least four entries or this
            // indexing throws.
            s.addTask(scene.Animation(GrandpaBenchScene.sleepAnimations()[it]))
            s.addTask(ClearTask())
        }

        // Final wake up animation
        s.addTask(scene.Animation("bench/bench_sleep_finish"))
        s.addTask(ClearTask())
        s.addTask(FinishTask())
    }

    override fun planPartnerScript(s: IdleSequenceTask) {
        s.onTaskDone {
            s.actor.pseudoZ = first.npc.worldZ + 1
        }

        val scene = s as? WalkTask ?: throw IllegalArgumentException("Failed requirement.")
        repeat(4) {
            // Same four-step pattern as planScript, so napAnimations() also needs at least four
            // entries.
            s.addTask(scene.Animation(WalkTask.napAnimations()[it]))
            s.addTask(ClearTask())
        }
       s.addTask(ClearTask())
        s.addTask(FinishTask())
    }

    override fun clearPseudoZ() { second.actor.pseudoZ = Float.NaN
    }
}
