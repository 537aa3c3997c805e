// Stand-in for the engine's asynchronous task: started once, finishes on a later tick of the ticker.
package rs.core.task

import core.Threads
import rs.core.event.EventListener

class TaskEvent(val task: Task)

open class Task {
    val onFinishSignal = ArrayList<EventListener<TaskEvent>>()
    private var onFinish: (() -> Unit)? = null
    private var started = false
    private var cancelled = false
    private var success = false

    fun setOnFinishCallbackFun(callback: () -> Unit) { onFinish = callback }

    fun isCancelled() = cancelled

    fun isSuccess() = success

    fun cancel() { cancelled = true }

    fun start() {
        if (started) return
        started = true
        doStart()
    }

    /** Does the task's work; the default finishes on the next tick. */
    protected open fun doStart() { finishAfter(0) }

    protected fun finishAfter(delayMs: Int) {
        checkNotNull(Threads.current()).postDelayed({ finish(!cancelled) }, delayMs)
    }

    protected open fun finish(success: Boolean) {
        this.success = success
        onFinishSignal.toList().forEach { it.onEvent(TaskEvent(this)) }
        onFinish?.invoke()
    }
}

class DelayTask(private val delayMs: Long) : Task() {
    override fun doStart() { finishAfter(delayMs.toInt()) }
}
