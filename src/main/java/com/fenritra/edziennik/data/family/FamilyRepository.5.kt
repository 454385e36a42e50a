package com.fenritra.edziennik.data.family

import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

// Suspend operations that change task status (restore, private done, submit, accept, reject, delete)
// and their Firestore writes.
// Members used here but declared elsewhere in the class:
//   private val db: FirebaseFirestore
//   private fun tasksRef(familyId: String): CollectionReference
//   private fun privateTasksRef(familyId: String): CollectionReference
//   private fun taskData(task: SchoolTask, map: Map<String, Any?>? = null): HashMap<String, Any?>
class FamilyRepository {

    suspend fun restoreTask(familyId: String, taskId: String, newDueAt: Long): Result<Unit> {
        return try {
            // Restoring sets a new due date along with the open status, so the task does not come
            // back already overdue.
            tasksRef(familyId).document(taskId).update(mapOf("status" to "DO_ZROBIENIA", "dueAt" to newDueAt, "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Private tasks skip review: done goes straight to accepted, and no points are credited.
     */
    suspend fun setPrivateDone(familyId: String, taskId: String, done: Boolean): Result<Unit> {
        return try {
            privateTasksRef(familyId).document(taskId).update(mapOf("status" to if (done) "ZAAKCEPTOWANE" else "DO_ZROBIENIA", "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun submitTask(familyId: String, taskId: String): Result<Unit> {
        return try {
            tasksRef(familyId).document(taskId).update(mapOf("status" to "DO_SPRAWDZENIA", "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    // Accepts the task, credits its points to the child and, for a recurring task, adds the next occurrence.
    suspend fun acceptTask(familyId: String, task: SchoolTask): Result<Unit> {
        return try {
            // The status write, points increment and next-occurrence add are three separate
            // writes, not a transaction; if a later one fails, the earlier ones stay applied and
            // the caller gets a failure.
            tasksRef(familyId).document(task.id).update(mapOf("status" to "ZAAKCEPTOWANE", "updatedAt" to System.currentTimeMillis())).await()
            // A blank childUid skips crediting, so the task is accepted with no points given.
            if (!task.childUid.isBlank()) {
                db.collection("families").document(familyId).collection("members").document(task.childUid)
                    .update("points", FieldValue.increment(task.points.toLong())).await()
            }
            // A task with no due date never produces a next occurrence, whatever its recurrence; a
            // null from nextDue means the series ends.
            val next = task.dueAt?.let { Recurrence.nextDue(it, task.recurrence) }
            if (next != null) {
                // The empty id and reset status and reminder flag make the copy a fresh open task;
                // add() gives it a generated document id.
                val copy = task.copy(id = "", dueAt = next, status = "DO_ZROBIENIA", reminderSent = false, updatedAt = System.currentTimeMillis())
                tasksRef(familyId).add(taskData(copy)).await()
            }
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun rejectTask(familyId: String, taskId: String): Result<Unit> {
        return try {
            // Rejection sends the task back to open, not to a separate rejected status.
            tasksRef(familyId).document(taskId).update(mapOf("status" to "DO_ZROBIENIA", "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun deleteTask(familyId: String, taskId: String): Result<Unit> {
        return try { tasksRef(familyId).document(taskId).delete().await(); Result.success(Unit) } catch (e: Throwable) { Result.failure(e) }
    }

}
