/*
 * Queues a painting duet: planScript requires a MonaLisaArtist and queues a start animation, six
 * randomised stroke rounds, a closing stroke and finish animation, then a nine-unit move and
 * FinishTask. planPartnerScript requires a WalkTask and queues a fixed reaction sequence with a
 * wait in the middle. The two scripts share no state here, so their order does not matter.
 */
package app.village.pattycake

import app.npc.grandma.WalkTask
import app.scenes.fishing.MonaLisaArtist
import task.ClearTask
import task.FinishTask
import action.Walk as MoveTask
import action.Pause as WaitTask
import village.IdleSequenceTask
import kotlin.random.Random

class MonaLisaBehavior(
    first: IdleSequenceTask,
    second: IdleSequenceTask,
    startNow: StartMode
) : DuetBase(first, second, startNow) {

    override fun planScript(s: IdleSequenceTask) {
        val scene = s as? MonaLisaArtist ?: throw IllegalArgumentException("Failed requirement.")

        s.addTask(scene.Animation("artist/monalisa/start"))

        repeat(6) {
            // Each of the six rounds has a one-in-three chance of an extra strokes() animation
            // before the always-played strokesAlt() one, so a run queues 7 to 13 stroke
            // animations.
            if (Random.nextInt(3) == 0) {
                s.addTask(scene.Animation(MonaLisaArtist.strokes()[it]))
            }
            s.addTask(scene.Animation(MonaLisaArtist.strokesAlt()[it]))
        }

        // Index 6 is always used, so strokes() needs seven entries while strokesAlt() needs only
        // six.
        s.addTask(scene.Animation(MonaLisaArtist.strokes()[6]))
        s.addTask(ClearTask())
        s.addTask(scene.Animation("artist/monalisa/finish"))
        s.addTask(MoveTask(9, MoveTask.Mode.MOVE))
        s.addTask(FinishTask())
    }

    override fun planPartnerScript(s: IdleSequenceTask) {
        val scene = s as? WalkTask ?: throw IllegalArgumentException("grandma on bench expected")
        s.addTask(scene.Animation("monalisa/start"))
        s.addTask(scene.Animation("monalisa/idle"))
        s.addTask(ClearTask())
        // Holds the partner idle between the idle loop and the two reactions.
        s.addTask(WaitTask(3000))
        s.addTask(scene.Animation("monalisa/reaction"))
        s.addTask(scene.Animation("monalisa/reaction"))
        s.addTask(FinishTask())
    }
}
