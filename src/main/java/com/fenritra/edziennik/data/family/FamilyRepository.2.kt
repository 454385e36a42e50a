package com.fenritra.edziennik.data.family

import kotlinx.coroutines.tasks.await

class FamilyRepository {

    // Joins the family with the given invite code as a child and returns the family name.
    suspend fun joinByCode(code: String): Result<String> = try {
        val u = getAuth().currentUser ?: throw IllegalStateException("Nie jesteś zalogowany")
        // Invite codes are matched in trimmed upper case, so " ab12 " and "AB12" find the same
        // family; stored codes must be upper case to match.
        val clean = code.trim().uppercase()

        val snap = getDb().collection("families")
            .whereEqualTo("inviteCode", clean)
            .limit(1)
            .get().await()

        val doc = snap.documents.firstOrNull()
            ?: throw IllegalStateException("Nie znaleziono rodziny o takim kodzie")

        // A family without a name yields an empty name rather than failing the join.
        val famName = doc.getString("name") ?: ""
        // The member entry is written before the user's own index entry; if the second write
        // fails, the member exists without an index entry and the failure is still returned.
        doc.reference.collection("members").document(u.uid)
            .set(memberMap(u.displayName, u.email, FamilyRole.DZIECKO)).await()

        getDb().collection("users").document(u.uid)
            .collection("families").document(doc.id)
            .set(indexMap(famName, doc.getString("ownerUid") ?: "", clean, FamilyRole.DZIECKO))
            .await()

        Result.success(famName)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * Role is updated in both the family's member list and the member's own index; a failed second
     * update leaves the two out of step.
     */
    suspend fun setRole(familyId: String, memberUid: String, role: FamilyRole): Result<Unit> = try {
        getDb().collection("families").document(familyId)
            .collection("members").document(memberUid)
            .update("role", role.name).await()
        getDb().collection("users").document(memberUid)
            .collection("families").document(familyId)
            .update("role", role.name).await()
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * Both deletes run in order; an error in the second leaves the user's index entry pointing at
     * a family they no longer belong to.
     */
    suspend fun removeMember(familyId: String, memberUid: String): Result<Unit> = try {
        getDb().collection("families").document(familyId)
            .collection("members").document(memberUid)
            .delete().await()
        getDb().collection("users").document(memberUid)
            .collection("families").document(familyId)
            .delete().await()
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }
}
