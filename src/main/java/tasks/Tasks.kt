/*
 * A marker task type and single-method listeners for completion, success and failure.
 */
package tasks

interface Task

fun interface CompleteListener {
    fun closeResource(task: Task)
}

fun interface SuccessListener {
    fun onSuccess(value: Any?)
}

fun interface FailureListener {
    fun onFailure(e: Exception)
}
