/*
 * Builds and queues the chain of transition animations that take the dog from its current pose to
 * the target pose, then sets the pose at the end of the chain. It treats the poses as ordered
 * STAND, SIT, LIE, LIE_ON_PAWS. Moving up that order runs the rising clips, and moving down runs
 * the settling ones. The action itself completes at once, and the queued actions do the work
 * afterwards.
 */
package dog

import action.Action
import action.Animate
import action.Callback
import pose.Pose
import task.ActorTaskResult

class DogChangePose(private val targetPose: Pose) : Action() {

    override fun actionName(): String {
        return "DogChangePose"
    }

    val dog: Dog
        get() {
            return owner().actor() as Dog
        }

    override fun start() {
        var currentPose = dog.getPose()
        // When the dog is already in the target pose, nothing is queued and setPose is not called.
        if (currentPose == targetPose) {
            done()
            return
        }

        val actions = ArrayList<Action>()
        // For example, STAND to LIE_ON_PAWS adds only "lie/on_paws/start". SIT to LIE_ON_PAWS
        // skips the first block and adds "lie/on_paws/sit_start".
        if (currentPose < targetPose) {
            if (currentPose == Pose.STAND) {
                when (targetPose) {
                    Pose.LIE_ON_PAWS -> {
                        actions.add(Animate("lie/on_paws/start"))
                        currentPose = Pose.LIE_ON_PAWS
                    }

                    Pose.LIE -> {
                        actions.add(Animate("lie/start"))
                        currentPose = Pose.LIE
                    }

                    else -> {
                        actions.add(Animate("sit/start"))
                        currentPose = Pose.SIT
                    }
                }
            }
            // After STAND to SIT, currentPose is SIT, but the target is also SIT, so neither
            // branch here adds a clip.
            if (currentPose <= Pose.SIT) {
                if (targetPose == Pose.LIE_ON_PAWS) {
                    actions.add(Animate("lie/on_paws/sit_start"))
                    currentPose = Pose.LIE_ON_PAWS
                } else if (targetPose == Pose.LIE) {
                    actions.add(Animate("lie/sit_to_default"))
                    currentPose = Pose.LIE
                }
            }
            // This block is reached only when starting from LIE, because the steps above never
            // leave currentPose at LIE when the target is LIE_ON_PAWS.
            if (currentPose == Pose.LIE) {
                if (targetPose == Pose.LIE_ON_PAWS) {
                    actions.add(Animate("lie/default_to_on_paws"))
                }
            }
        } else if (currentPose > targetPose) {
            if (currentPose == Pose.LIE_ON_PAWS) {
                if (targetPose == Pose.LIE) {
                    actions.add(Animate("lie/on_paws_to_default"))
                    currentPose = Pose.LIE
                }
            }
            // For example, LIE to SIT adds "lie/default_to_sit". SIT to STAND falls to "sit/end"
            // below.
            if (targetPose == Pose.SIT) {
                when (currentPose) {
                    Pose.LIE_ON_PAWS -> actions.add(Animate("lie/on_paws/sit_end"))
                    Pose.LIE -> actions.add(Animate("lie/default_to_sit"))
                    else -> {}
                }
                currentPose = Pose.SIT
            }
            if (targetPose == Pose.STAND) {
                when (currentPose) {
                    Pose.LIE_ON_PAWS -> actions.add(Animate("lie/on_paws/end"))
                    Pose.LIE -> actions.add(Animate("lie/end"))
                    else -> actions.add(Animate("sit/end"))
                }
            }
        }

        // The pose is only set once every animation before this callback has run.
        actions.add(Callback { applyPose(it) })
        // Inserting at index 0 makes the chain run ahead of anything already queued for this
        // actor.
        owner().taskQueue().insertAll(0, actions)
        done()
    }

    private fun applyPose(res: ActorTaskResult) {
        dog.setPose(targetPose)
    }
}
