// Stand-in for com.google.android.gms.tasks.Task and OnCompleteListener (Google Play services
// tasks). Only what FirebaseMessaging.token hands to its callers: a task that is already complete.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class Task<TResult>(private val value: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    val result: TResult? get() = value

    /** The task is complete when handed out, so the listener runs at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}
