/*
 * Seats two actors for a nap on the bench, sharing two flags between the scripts. The partner's
 * first call requires a WalkTask, queues the sleep start and six or seven idle animations, and
 * sets sleepStarted. Its second call queues the wake animation and FinishTask and sets finished.
 * Until then planScript keeps queuing Sleep for the GrandpaBenchScene, then FinishTask. planScript
 * also keeps its actor just above the second npc in pseudoZ, and clearPseudoZ resets that depth.
 */
package app.village.pattycake

import app.npc.grandma.WalkTask
import app.scenes.fishing.GrandpaBenchScene
import task.FinishTask
import village.IdleSequenceTask
import kotlin.random.Random

class SleepOnBenchBehavior(
    first: IdleSequenceTask,
    second: IdleSequenceTask,
    startNow: StartMode,
) : DuetBase(first, second, startNow) {

    private var finished = false
    private var sleepStarted = false

    override fun planScript(s: IdleSequenceTask) {
        val scene = s as? GrandpaBenchScene ?: throw IllegalArgumentException("Failed requirement.")

        // Registered on every planScript call, including the finishing one.
        s.onTaskDone {
            s.actor.pseudoZ = second.npc.worldZ + 1
        }

        if (finished) {
            s.addTask(FinishTask())
        } else {
            s.addTask(scene. Sleep())
        }
    }

    override fun planPartnerScript(s: IdleSequenceTask) {
        val scene = s as? WalkTask ?: throw IllegalArgumentException("Failed requirement.")
        if (sleepStarted) {
            s.addTask(scene.Animation("bench/sleep_finish"))
            s.addTask(FinishTask())
            finished = true
        } else {
            s.addTask(scene.Animation("bench/sleep_start"))
            // idle animation is queued one time more than the drawn count
            repeat(Random.nextInt(from = 5, until = 7) + 1) {
                s.addTask(scene.Animation("bench/sleep_idle"))
            }
            sleepStarted = true
        }
    }

    override fun clearPseudoZ() {
        first.actor.pseudoZ = Float.NaN
    }
}
