package task

import village.IdleSequenceTask

/**
 * What a queued callback receives when it is reached.
 */
open class ActorTaskResult {
    /** The result that a waiting step hands over once [task] has ended. */
    class Completion(val task: IdleSequenceTask) : ActorTaskResult()
}
