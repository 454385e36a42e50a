// Stand-in for com.google.android.gms.tasks (play-services-tasks, not served here): tasks that are
// already complete, as the stand-ins in stubs/ return them, with the members that the app and
// kotlinx-coroutines-play-services' await() use.
package com.google.android.gms.tasks

class Task<TResult> private constructor(private val value: TResult?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isCanceled: Boolean get() = false
    val isSuccessful: Boolean get() = exception == null

    val result: TResult
        @Suppress("UNCHECKED_CAST")
        get() = if (exception != null) throw RuntimeExecutionException(exception) else value as TResult

    /** Throws the task's failure when it is a [type], as the real getResult(Class) does. */
    fun <X : Throwable> getResult(type: Class<X>): TResult {
        if (type.isInstance(exception)) throw type.cast(exception)
        return result
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        // Runs at once on the caller's thread; real Tasks post listeners to the main thread.
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> forResult(value: T): Task<T> = Task(value, null)
        fun <T> forException(e: Exception): Task<T> = Task(null, e)

        /** Runs [block] and gives its value, or its failure, as a completed task. */
        fun <T> of(block: () -> T): Task<T> = try { forResult(block()) } catch (e: Exception) { forException(e) }
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
