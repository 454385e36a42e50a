package com.fenritra.edziennik.data.family

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Wszystkie operacje Firestore na rodzinie.
 */
class FamilyRepository {

    // ── Tasks ─────────────────────────────────────────────────────────────

    fun observeMyPrivateTasks(familyId: String): Flow<List<SchoolTask>> = callbackFlow {
        val uid = getMyUid()
        // With no signed-in uid the query has nothing to filter on, so one empty list is sent and
        // the flow stays open until the collector cancels.
        if (uid.isEmpty()) {
            trySend(emptyList())
            awaitClose { }
            return@callbackFlow
        }
        val reg = privateTasksRef(familyId)
            .whereEqualTo("ownerUid", uid)
            .addSnapshotListener { snap, _ ->
                val list = (snap?.documents ?: emptyList()).map { d -> mapTask(d) }.sortedBy { it.dueAt }
                trySend(list)
            }
        // Removing the listener on close stops Firestore updates after the collector cancels.
        awaitClose { reg.remove() }
    }

    /**
     * Missing fields get defaults: status DO_ZROBIENIA, 10 points, recurrence NONE, updatedAt 0.
     */
    private fun mapTask(d: DocumentSnapshot) = SchoolTask(
        id             = d.id,
        subject        = d.getString("subject") ?: "",
        title          = d.getString("title") ?: "",
        description    = d.getString("description") ?: "",
        dueAt          = d.getLong("dueAt"),
        childUid       = d.getString("childUid") ?: "",
        childName      = d.getString("childName") ?: "",
        ownerUid       = d.getString("ownerUid") ?: "",
        status         = d.getString("status") ?: "DO_ZROBIENIA",
        points         = d.getLong("points") ?: 10L,
        reminders      = d.getString("reminders") ?: "",
        createdBy      = d.getString("createdBy") ?: "",
        createdByChild = d.getBoolean("createdByChild") ?: false,
        recurrence     = d.getString("recurrence") ?: "NONE",
        updatedAt      = d.getLong("updatedAt") ?: 0L
    )

    /**
     * Builds the map written to Firestore; text fields are trimmed, updatedAt is always the
     * current time, and a blank createdBy becomes the current uid.
     */
    private fun SchoolTask.taskData(extra: Map<String, Any?> = emptyMap()): HashMap<String, Any?> {
        val data = hashMapOf<String, Any?>(
            "subject"        to subject.trim(),
            "title"          to title.trim(),
            "description"    to description.trim(),
            "dueAt"          to dueAt,
            "childUid"       to childUid,
            "childName"      to childName,
            "ownerUid"       to ownerUid,
            "status"         to status,
            "points"         to points,
            "reminders"      to reminders,
            "createdBy"      to (createdBy.ifBlank { getMyUid() }),
            "createdByChild" to createdByChild,
            "recurrence"     to recurrence,
            "updatedAt"      to System.currentTimeMillis()
        )
        // Entries in extra are applied last, so they override any field above, including
        // updatedAt.
        data.putAll(extra)
        return data
    }

    suspend fun saveTask(familyId: String, task: SchoolTask, byChild: Boolean = false): Result<String> = runCatching {
        // A new task added by a child waits for approval.
        val data = task.copy(
            status = if (task.id.isBlank() && byChild) "DO_ZATWIERDZENIA" else task.status,
            createdByChild = byChild || task.createdByChild
        ).taskData()
        // A blank id means a new document with a Firestore-generated id; otherwise the whole
        // document is overwritten with set.
        if (task.id.isBlank()) tasksRef(familyId).add(data).await().id
        else { tasksRef(familyId).document(task.id).set(data).await(); task.id }
    }

    suspend fun savePrivateTask(familyId: String, task: SchoolTask): Result<String> = runCatching {
        // Private tasks are stored without points.
        val data = task.copy(
            ownerUid = task.ownerUid.ifBlank { getMyUid() },
            points = 0L
        ).taskData()
        if (task.id.isBlank()) privateTasksRef(familyId).add(data).await().id
        else { privateTasksRef(familyId).document(task.id).set(data).await(); task.id }
    }

    /**
     * Only status and updatedAt change; update fails if the task document does not exist, and
     * runCatching returns that as a failure.
     */
    suspend fun approveTask(familyId: String, taskId: String): Result<Unit> = runCatching {
        tasksRef(familyId).document(taskId).update(
            mapOf("status" to "DO_ZROBIENIA", "updatedAt" to System.currentTimeMillis())
        ).await()
    }

}
