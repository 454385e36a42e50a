package com.fenritra.edziennik.data.family

import java.security.SecureRandom
import kotlinx.coroutines.tasks.await

class FamilyRepository {

    /**
     * Any failure, including no signed-in user, comes back as a failed Result instead of being
     * thrown.
     */
    suspend fun addBoardNote(familyId: String, childUid: String, text: String): Result<Unit> = runCatching {
        val u = auth.currentUser ?: error("Nie jesteś zalogowany")
        boardRef(familyId).add(
            mapOf(
                "childUid" to childUid,
                "text" to text.trim(),
                "authorName" to (u.displayName ?: "Rodzic"),
                "createdAt" to System.currentTimeMillis()
            )
        ).await()
    }

    suspend fun deleteBoardNote(familyId: String, noteId: String): Result<Unit> = runCatching {
        boardRef(familyId).document(noteId).delete().await()
    }

    /**
     * update() fails if the member document does not exist yet; it never creates one.
     */
    suspend fun setMyPhone(familyId: String, phone: String): Result<Unit> = runCatching {
        val u = auth.currentUser ?: error("Nie jesteś zalogowany")
        db.collection("families").document(familyId).collection("members").document(u.uid)
            .update("phone", phone.trim()).await()
    }

    suspend fun setMemberPhone(familyId: String, memberUid: String, phone: String): Result<Unit> = runCatching {
        db.collection("families").document(familyId).collection("members").document(memberUid)
            .update("phone", phone.trim()).await()
    }

    suspend fun setMemberProfile(familyId: String, memberUid: String, avatar: String, color: Long): Result<Unit> = runCatching {
        db.collection("families").document(familyId).collection("members").document(memberUid).update(
            mapOf("avatar" to avatar, "color" to color)
        ).await()
    }

    suspend fun setReward(familyId: String, memberUid: String, name: String, threshold: Long): Result<Unit> = runCatching {
        db.collection("families").document(familyId).collection("members").document(memberUid).update(
            mapOf("rewardName" to name.trim(), "rewardThreshold" to threshold)
        ).await()
    }

    /**
     * Fills every member field up front so later update() calls, which fail on a missing document,
     * and readers find each key present.
     */
    private fun memberMap(name: String?, email: String?, role: FamilyRole) = mapOf(
        "displayName" to (name ?: "Użytkownik"),
        "email" to (email ?: ""),
        "phone" to "",
        "role" to role.name,
        "points" to 0L,
        "avatar" to "",
        "color" to 0L,
        "rewardName" to "",
        "rewardThreshold" to 0L,
    )

    private fun indexMap(name: String, ownerUid: String, code: String, role: FamilyRole) = mapOf(
        "name" to name, "ownerUid" to ownerUid, "inviteCode" to code, "role" to role.name
    )

    private fun generateCode(): String {
        // Leaves out I, O, 0 and 1 so a code read aloud or copied by hand is not misread.
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        // Six picks from a 32-symbol alphabet give 32^6 = 1,073,741,824 possible codes;
        // SecureRandom keeps them unpredictable.
        return (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }
}
