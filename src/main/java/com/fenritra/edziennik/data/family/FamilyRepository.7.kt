package com.fenritra.edziennik.data.family

import com.google.firebase.firestore.CollectionReference
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.tasks.await

class FamilyRepository {

    /** Wyślij wiadomość na czacie rodziny. */
    suspend fun sendMessage(familyId: String, text: String): Result<Unit> = kotlin.runCatching {
        val u = auth.currentUser ?: error("Nie jesteś zalogowany")
        // Falls back to the email, then a generic label, so authorName is never null in the stored
        // message.
        val authorName = u.displayName ?: u.email ?: "Użytkownik"
        // createdAt is the device clock in milliseconds, so order between devices depends on their
        // clocks.
        messagesRef(familyId).add(mapOf(
            "text" to text.trim(), "authorUid" to u.uid, "authorName" to authorName,
            "createdAt" to System.currentTimeMillis(),
        )).await()
    }

    /** Usuń wiadomość. */
    suspend fun deleteMessage(familyId: String, messageId: String): Result<Unit> = kotlin.runCatching {
        messagesRef(familyId).document(messageId).delete().await()
    }

    /** Obserwuj reakcje pod wiadomością: mapa uid -> emoji. */
    fun observeReactions(familyId: String, messageId: String): kotlinx.coroutines.flow.Flow<Map<String, String>> =
        kotlinx.coroutines.flow.callbackFlow {
            val reg = messagesRef(familyId).document(messageId).collection("reactions")
                .addSnapshotListener { snap, _ ->
                    val map = (snap?.documents ?: emptyList()).associate { it.id to (it.getString("emoji") ?: "") }
                    trySend(map)
                }
            // Removing the listener when the collector stops keeps Firestore from delivering
            // snapshots to a closed channel.
            awaitClose { reg.remove() }
        }

    /** Ustaw/zmień/zdejmij swoją reakcję (uid = docId, więc jedna reakcja na osobę). */
    suspend fun toggleReaction(familyId: String, messageId: String, emoji: String, current: String?): Result<Unit> = kotlin.runCatching {
        val u = auth.currentUser?.uid ?: error("Nie jesteś zalogowany")
        val ref = messagesRef(familyId).document(messageId).collection("reactions").document(u)
        // Tapping the emoji already set removes the reaction; any other emoji overwrites it, so
        // one user holds at most one reaction.
        if (current == emoji) ref.delete().await() else ref.set(mapOf("emoji" to emoji)).await()
    }
    // --- Tablica / kartki dla dzieci ---------------------------------------------------------
    private fun boardRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("boardNotes")

    /** Kartki na tablicy wybranego dziecka (najnowsze pierwsze). */
    fun observeBoardNotes(familyId: String, childUid: String): kotlinx.coroutines.flow.Flow<List<BoardNote>> =
        kotlinx.coroutines.flow.callbackFlow {
            val reg = boardRef(familyId).whereEqualTo("childUid", childUid)
                .addSnapshotListener { snap, _ ->
                    val list = (snap?.documents ?: emptyList()).sortedByDescending { it.getLong("createdAt") ?: 0L }.map { d ->
                        BoardNote(id = d.id, childUid = d.getString("childUid") ?: "",
                            text = d.getString("text") ?: "", authorName = d.getString("authorName") ?: "",
                            createdAt = d.getLong("createdAt") ?: 0L)
                    }
                    trySend(list)
                }
            awaitClose { reg.remove() }
        }
}
