package com.fenritra.edziennik.data.family

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FamilyRepository {

    /** Usuwa prywatne zadanie o podanym identyfikatorze. */
    suspend fun deletePrivateTask(familyId: String, taskId: String): Result<Unit> = runCatching {
        // Firestore does not delete subcollections, so this task's `notes` documents remain after
        // it is removed.
        privateTasksRef(familyId).document(taskId).delete().await()
        // Makes the Result hold Unit rather than the await() value.
        Unit
    }

    /** Czynności pod zadaniem: kolekcja `notes` w obrębie zadania. */
    private fun notesRef(familyId: String, taskId: String, priv: Boolean): CollectionReference =
        (if (priv) privateTasksRef(familyId) else tasksRef(familyId))
            .document(taskId).collection("notes")

    /** Stream notatek danego zadania (od najstarszej). priv=true -> prywatne. */
    fun observeNotes(familyId: String, taskId: String, priv: Boolean): Flow<List<TaskNote>> = callbackFlow {
        // Listener errors are ignored: a null snapshot emits an empty list instead of closing the
        // flow. Notes are sorted on the client, and a missing createdAt becomes 0, so such notes
        // come first.
        val reg = notesRef(familyId, taskId, priv).addSnapshotListener { snap, _ ->
            val list = snap?.documents.orEmpty().map { d ->
                TaskNote(
                    id = d.id,
                    text = d.getString("text") ?: "",
                    authorUid = d.getString("authorUid") ?: "",
                    authorName = d.getString("authorName") ?: "",
                    createdAt = d.getLong("createdAt") ?: 0L
                )
            }.sortedBy { it.createdAt }
            trySend(list)
        }
        // Removes the listener when the collector cancels; without this the listener keeps
        // running.
        awaitClose { reg.remove() }
    }

    /** Dodaje notatkę do zadania jako zalogowany użytkownik. */
    suspend fun addNote(familyId: String, taskId: String, priv: Boolean, text: String): Result<Unit> = runCatching {
        // With no signed-in user this returns a failed Result and writes nothing.
        val user = auth.currentUser ?: error("Nie jesteś zalogowany")
        notesRef(familyId, taskId, priv).add(
            mapOf(
                "text" to text.trim(),
                "authorUid" to user.uid,
                "authorName" to (user.displayName ?: user.email ?: "Użytkownik"),
                "createdAt" to System.currentTimeMillis()
            )
        ).await()
        Unit
    }

    /** Usuwa notatkę z zadania. */
    suspend fun deleteNote(familyId: String, taskId: String, priv: Boolean, noteId: String): Result<Unit> = runCatching {
        notesRef(familyId, taskId, priv).document(noteId).delete().await()
        Unit
    }

    // Czaty rodzinne
    private fun messagesRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("messages")

    /** Stream wiadomości czatu rodzinnego (od najstarszej). */
    fun observeMessages(familyId: String): Flow<List<FamilyMessage>> = callbackFlow {
        // Descending with limit 200 keeps the newest 200 messages; the re-sort below turns them
        // oldest-first. With 250 stored, the oldest 50 never appear.
        val reg = messagesRef(familyId)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(200)
            .addSnapshotListener { snap, _ ->
                val list = snap?.documents.orEmpty().map { d ->
                    FamilyMessage(
                        id = d.id,
                        text = d.getString("text") ?: "",
                        authorUid = d.getString("authorUid") ?: "",
                        authorName = d.getString("authorName") ?: "",
                        createdAt = d.getLong("createdAt") ?: 0L
                    )
                }.sortedBy { it.createdAt }
                // If the channel is already closed, trySend drops the list without throwing.
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

}
