/*
 * Plays a turn-based snowball fight between grandpa and grandma. The shared step counter
 * alternates turns: planScript acts only on even steps and planPartnerScript only on odd ones,
 * each advancing step by one. The first exchange sets both sides up, then each exchange plays one
 * row of snowballLines, grandpa the first animation and grandma the second. Once the rows run out,
 * grandpa runs off and ends the sequence and grandma runs away with a ReturnHomeBehavior queued.
 */
package app.village.pattycake

import app.npc.grandma.GrandmaSnowball
import app.scenes.fishing.Grandpa
import app.scenes.fishing.GrandpaSnowballScene
import direction.DirectionUtil
import geom.WorldPosition as Point
import task.ClearTask
import task.ItemTask
import action.SetGait as PlayStateTask
import task.ReturnHomeBehavior
import action.Walk as RunToTask
import village.IdleSequenceTask

class SnowballBehavior(
    first: IdleSequenceTask,
    second: IdleSequenceTask,
    startNow: StartMode
) : DuetBase(first, second, startNow) {

    // grandpa acts on even steps, grandma on odd ones
    private var step = 0
    /**
     * Also caps stepIndex; with ten lines, stepIndex ≤ 10 and lastLineIndex ≤ 9 hold together.
     */
    private val maxStep = 10

    /**
     * Row k is played in the exchange whose stepIndex is k + 1, first by grandpa and then by
     * grandma.
     */
    private val snowballLines = arrayOf(
        Pair("play_snowballs/throw", "play_snowballs/tease2"),
        Pair("play_snowballs/tease", "play_snowballs/defeat"),
        Pair("play_snowballs/throw", "play_snowballs/throw"),
        Pair("play_snowballs/miss_1", "play_snowballs/miss_fatality"),
        Pair("play_snowballs/tease", "play_snowballs/throw"),
        Pair("play_snowballs/miss_2", "play_snowballs/throw"),
        Pair("play_snowballs/miss_fatality", "play_snowballs/tease2"),
        Pair("play_snowballs/throw", "play_snowballs/throw"),
        Pair("play_snowballs/miss_2", "play_snowballs/miss_1"),
        Pair("play_snowballs/final", "play_snowballs/final"),
    )

    /**
     * Read after the increment: grandpa's step 1 and grandma's step 2 give index 0, steps 3 and 4
     * give 1, and so on, so both sides of an exchange share one index.
     */
    private fun stepIndex() = (step - 1) / 2
    private fun lastLineIndex() = stepIndex() - 1

    private fun onStepReset() {
    }

    private fun setStep(newStep: Int) {
        step = newStep
        if (newStep % 2 == 0) onStepReset()
    }

    override fun planScript(s: IdleSequenceTask) {
        val scene = s as? GrandpaSnowballScene ?: throw IllegalArgumentException("Failed requirement.")

        // An odd step means it is grandma's turn, so nothing is queued.
        if (step % 2 == 1) return
        setStep(step + 1)

        val actor = scene.actor
        val grandpa = actor as Grandpa

        if (stepIndex() == 0) {
            s.addTask(ClearTask())
            // With flag 1, grandpa is placed at the spot directly; otherwise he runs there fast
            // and silently and plays the invite.
            if (scene.hasFlag(1)) {
                grandpa.setWorldPositionXZ(Point(-400f, 769f))
            } else {
                val runToTask = RunToTask(5, Point(-200f, 0f))
                runToTask.fast = true
                runToTask.silent = true
                s.addTask(runToTask)
                s.playAndWait("play_snowballs/invite")
            }
            // The callback turns grandpa around once his queued work completes, and he then takes
            // a snowball item.
            s.onTaskDone {
                grandpa.direction = DirectionUtil.opposite(grandpa.direction)
            }
            s.addTask(ItemTask(scene.snowballItem()))
            return
        }

        // Example: step 21 gives stepIndex 10 and lastLineIndex 9, playing the final row. Step 23
        // gives 11 and falls through to the exit below.
        if (stepIndex() <= maxStep && lastLineIndex() <= snowballLines.size - 1) {
            s.addTask(ClearTask())
            s.playAndWait(snowballLines[lastLineIndex()].first)
            return
        }

        // The exit path runs to x 200 at his current depth, switching gait to run and back to
        // walk, then plays a reaction.
        grandpa.stopMoving()
        s.addTask(PlayStateTask("run"))
        s.addTask(RunToTask(Point(200f, grandpa.worldZ)))
        s.addTask(PlayStateTask("walk"))
        s.play("reaction/nevermind")
        // Once done, the callback hides the second npc if it is still visible and ends the
        // sequence.
        s.onTaskDone {
            if (second.npc.isVisible()) second.hide()
            scene.endSequence()
        }
    }

    override fun planPartnerScript(s: IdleSequenceTask) {
        val scene = s as? GrandmaSnowball ?: throw IllegalArgumentException("Failed requirement.")

        // An even step means it is grandpa's turn.
        if (step % 2 == 0) return
        setStep(step + 1)

        // Grandma's first turn moves step 1 to 2, still stepIndex 0, so this is her setup: without
        // flag 1 she throws and teases, otherwise only a short pause.
        if (stepIndex() == 0) {
            s.addTask(ClearTask())
            if (!scene.hasFlag(1)) {
                s.playAndWait("play_snowballs/throw")
                s.playAndWait("play_snowballs/tease2")
            } else {
                s.pause(100)
            }
            return
        }

        if (stepIndex() <= maxStep && lastLineIndex() <= snowballLines.size - 1) {
            s.addTask(ClearTask())
            s.playAndWait(snowballLines[lastLineIndex()].second)
            return
        }

        // Exit path: the landscape stops, grandma is turned around once done, and she runs to an x
        // from getCenterXOffViewport at her current depth.
        scene.landscape.stopMoving()
        s.onTaskDone {
            scene.actor.direction = DirectionUtil.opposite(scene.actor.direction)
        }
        s.addTask(PlayStateTask("run"))
        s.addTask(RunToTask(Point(scene.landscape.getCenterXOffViewport(2, scene.actor.worldZ), scene.actor.worldZ)))
        s.addTask(

                ReturnHomeBehavior().apply {
                    active = false

                }

        )
    }
}
