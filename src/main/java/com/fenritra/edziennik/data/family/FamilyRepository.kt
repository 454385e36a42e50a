package com.fenritra.edziennik.data.family

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

/**
 * Repozytorium rodziny (model Firestore):
 *
 *   families/{familyId}                (name, ownerUid, inviteCode, createdAt)
 *   families/{familyId}/members/{uid}  (displayName, email, phone, role, points,
 *                                       avatar, color, rewardName, rewardThreshold)
 *   users/{uid}/families/{familyId}    (indeks: name, ownerUid, inviteCode, role)
 */
class FamilyRepository {

    /**
     * Resolved on every access rather than cached, so each call uses the current default instance.
     */
    private val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    val myUid: String get() = auth.currentUser?.uid.orEmpty()

    // ── Obserwowanie ──────────────────────────────────────────────────────

    /** Rodziny, do których należy zalogowany użytkownik. */
    fun observeMyFamilies(): Flow<List<Family>> = callbackFlow {
        val uid = myUid
        // With no signed-in user the flow emits one empty list and stays open until collected
        // away; no listener is registered.
        if (uid.isEmpty()) { trySend(emptyList()); awaitClose(); return@callbackFlow }
        val reg = db.collection("users").document(uid).collection("families")
            .addSnapshotListener { snap, _ ->
                val list = (snap?.documents ?: emptyList()).map { d ->
                    Family(
                        id = d.id,
                        name = d.getString("name").orEmpty(),
                        ownerUid = d.getString("ownerUid").orEmpty(),
                        inviteCode = d.getString("inviteCode").orEmpty(),
                        myRole = FamilyRole.from(d.getString("role")),
                    )
                }.sortedBy { it.name }
                // A listener error arrives with a null snapshot, which is mapped to an empty list,
                // so errors look the same as having no families.
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    /** Członkowie wybranej rodziny. */
    fun observeMembers(familyId: String): Flow<List<FamilyMember>> = callbackFlow {
        val reg = db.collection("families").document(familyId).collection("members")
            .addSnapshotListener { snap, _ ->
                val list = (snap?.documents ?: emptyList()).map { d ->
                    FamilyMember(
                        uid = d.id,
                        displayName = d.getString("displayName").orEmpty(),
                        email = d.getString("email").orEmpty(),
                        phone = d.getString("phone").orEmpty(),
                        role = FamilyRole.from(d.getString("role")),
                        points = (d.getLong("points") ?: 0L),
                        avatar = d.getString("avatar").orEmpty(),
                        color = (d.getLong("color") ?: 0L),
                        rewardName = d.getString("rewardName").orEmpty(),
                        rewardThreshold = (d.getLong("rewardThreshold") ?: 0L),
                    )
                }.sortedBy { it.displayName }
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    // ── Pobieranie rodziny po ID ──────────────────────────────────────────

    suspend fun getFamily(familyId: String): Family? = runCatching {
        val d = db.collection("families").document(familyId).get().await()
        // A missing document yields null rather than an exception; read or network failures are
        // also turned into null by runCatching, so callers cannot tell the two apart.
        if (!d.exists()) null else Family(
            id = d.id,
            name = d.getString("name").orEmpty(),
            ownerUid = d.getString("ownerUid").orEmpty(),
            inviteCode = d.getString("inviteCode").orEmpty(),
            myRole = if (d.getString("ownerUid") == myUid) FamilyRole.RODZIC else FamilyRole.DZIECKO,
        )
    }.getOrNull()

    // ── Tworzenie rodziny (przez rodzica) ─────────────────────────────────

    suspend fun createFamily(name: String): Result<String> = runCatching {
        val user = auth.currentUser ?: error("Nie jesteś zalogowany")
        val code = generateCode()
        val ref = db.collection("families").document()
        // The three writes are separate and not batched; if a later one fails, the family document
        // may exist without its member entry or user index.
        ref.set(
            mapOf(
                "name" to name.trim(),
                "ownerUid" to user.uid,
                "inviteCode" to code,
                "createdAt" to System.currentTimeMillis(),
            )
        ).await()
        ref.collection("members").document(user.uid)
            .set(memberMap(user.displayName, user.email, FamilyRole.RODZIC)).await()
        // This per-user index is what observeMyFamilies reads, so a family missing here never
        // appears in the user's list.
        db.collection("users").document(user.uid).collection("families").document(ref.id)
            .set(indexMap(name.trim(), user.uid, code, FamilyRole.RODZIC)).await()
        // The success value is the new family's generated document id.
        ref.id
    }

}
