/*
 * Drives a grandma and cat play session through one shared step counter. Each call to either
 * script advances step by one, and step / 2 gives the round, so the first two calls play the start
 * animations. Later calls play a fall or default animation until the round reaches maxStep, then
 * both sides play their end animation, stop moving and queue FinishTask. willFall is re-rolled on
 * each even step, so the two calls in one round see the same outcome.
 */
package app.village.pattycake

import app.npc.grandma.GrandmaPlayCat as GrandmaPlay
import cat.PlayScene
import pose.Pose
import task.ClearTask
import task.FinishTask
import village.IdleSequenceTask
import kotlin.random.Random

class PlayWithCatBehavior(
    first: IdleSequenceTask,
    second: IdleSequenceTask,
    startNow: StartMode
) : DuetBase(first, second, startNow) {

    private var step = 0
    private var willFall = false
    /**
     * nextInt(4, 10) yields 4 to 9, drawn once per session.
     */
    private val maxStep = Random.nextInt(4, 10)

    private fun rollFall() {
        // About a 20% chance that the coming round is a fall.
        willFall = Random.nextFloat() < 0.2f
    }

    private fun setStep(newStep: Int) {
        step = newStep
        // Rolling only on even steps keeps one result for both calls of a round: the roll when
        // step becomes 2k is read at steps 2k and 2k + 1.
        if (newStep % 2 == 0) rollFall()
    }

    override fun planScript(s: IdleSequenceTask) {
        val scene = s as? GrandmaPlay ?: throw IllegalArgumentException("Failed requirement.")

        if (step < 2) {
            scene.playAndWait("play_cat/start")
            setStep(step + 1)
            return
        }

        val index = step / 2

        // With maxStep 4, calls at steps 2 to 7 play rounds 1 to 3 and the call at step 8 ends.
        // This branch does not advance step, so every later call from either side also ends.
        if (index >= maxStep) {
            scene.addTask(ClearTask())
            scene.play("play_cat/end")
            scene.catSession.stopMoving()
            scene.addTask(FinishTask())
            return
        }

        if (willFall) {
            scene.addTask(ClearTask())
            scene.play("play_cat/fall")
            setStep(step + 1)
        } else {
            scene.addTask(ClearTask())
            scene.play("play_cat/default")
            setStep(step + 1)
        }
    }

    override fun planPartnerScript(s: IdleSequenceTask) {
        val scene = s as? PlayScene ?: throw IllegalArgumentException("Failed requirement.")

        if (step < 2) {
            // The cat is stood up before its start animation, only in the first two steps.
            scene.setPose(Pose.STAND)
            scene.playAndWait("scene/play/start")
            setStep(step + 1)
            return
        }

        val index = step / 2

        if (index >= maxStep) {
            scene.addTask(ClearTask())
            scene.play("scene/play/end")
            scene.playPartner.stopMoving()
            scene.addTask(FinishTask())
            return
        }

        if (willFall) {
            scene.addTask(ClearTask())
            scene.play("scene/play/fall")
            setStep(step + 1)
        } else {
            scene.addTask(ClearTask())
            scene.play("scene/play/default")
            setStep(step + 1)
        }
    }
}
