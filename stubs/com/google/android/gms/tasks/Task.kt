// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task), which is not served here. The stand-ins
// of Firebase and Play Core hand out tasks that are already finished, with a result or with an exception.
package com.google.android.gms.tasks

class Task<TResult> internal constructor(private val value: TResult?, val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    val result: TResult?
        get() = value

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

object Tasks {
    @JvmStatic
    fun <TResult> forResult(result: TResult): Task<TResult> = Task(result, null)

    @JvmStatic
    fun <TResult> forException(e: Exception): Task<TResult> = Task(null, e)
}
