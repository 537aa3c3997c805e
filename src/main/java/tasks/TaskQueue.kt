package tasks

import action.Action
import java.util.LinkedList

/**
 * A script's queue of steps.
 */
class TaskQueue : LinkedList<Action>() {
    fun insertAll(index: Int, steps: Collection<Action>) = addAll(index, steps)
}

fun TaskQueue.cancelAll() = clear()
