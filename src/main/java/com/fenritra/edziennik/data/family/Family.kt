package com.fenritra.edziennik.data.family

/**
 * Rodzina widziana przez zalogowanego użytkownika; myRole is the user's own role in it.
 */
data class Family(
    val id: String = "",
    val name: String = "",
    val ownerUid: String = "",
    val inviteCode: String = "",
    val myRole: FamilyRole = FamilyRole.DZIECKO,
)
