package com.fenritra.edziennik.data.family

/**
 * Członek rodziny; color is an ARGB value, 0 when none is set.
 */
data class FamilyMember(
    val uid: String = "",
    val displayName: String = "",
    val email: String = "",
    val phone: String = "",
    val role: FamilyRole = FamilyRole.DZIECKO,
    val points: Long = 0,
    val avatar: String = "",
    val color: Long = 0,
    val rewardName: String = "",
    val rewardThreshold: Long = 0,
)
