package com.fenritra.edziennik.data.family

import com.google.firebase.firestore.CollectionReference
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FamilyRepository {

    suspend fun deleteFamily(familyId: String): Result<Unit> = runCatching {
        val ref = db.collection("families").document(familyId)
        // Delete all tasks
        ref.collection("tasks").get().await().documents.forEach { it.reference.delete().await() }
        // Delete members subcoll + user mirrors
        val members = ref.collection("members").get().await()
        // Each member's mirror under users/{memberId}/families is deleted before the member
        // document, so a failure partway leaves the member entry in place for a retry; runCatching
        // returns the first failure as Result.failure.
        members.documents.forEach { m ->
            db.collection("users").document(m.id).collection("families").document(familyId).delete().await()
            m.reference.delete().await()
        }
        ref.delete().await()
        Unit
    }

    // ── TASKS ───────────────────────────────────────────────────────────────

    private fun tasksRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("tasks")

    private fun privateTasksRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("privateTasks")

    fun observeTasks(familyId: String): Flow<List<SchoolTask>> = callbackFlow {
        // A listener error gives a null snapshot, which is sent as an empty list rather than
        // closing the flow; results are sorted by id.
        val reg = tasksRef(familyId).addSnapshotListener { snap, _ ->
            trySend((snap?.documents ?: emptyList())
                .map { mapTask(it) }
                .sortedBy { it.id })
        }
        // Removing the listener on close stops updates once the collector cancels.
        awaitClose { reg.remove() }
    }

}
