// Stand-in for Google Play services' Task (Play services are not on this host): a task that is
// already complete with its result when it is handed out.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T> internal constructor(private val result: T) {
    /** The task is complete, so the listener runs at once with the result. */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply { listener.onSuccess(result) }

    companion object {
        @JvmStatic
        fun <T> completed(result: T): Task<T> = Task(result)
    }
}
