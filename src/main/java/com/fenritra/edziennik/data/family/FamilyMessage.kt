package com.fenritra.edziennik.data.family

/**
 * Wiadomość na czacie rodziny.
 */
data class FamilyMessage(
    val id: String = "",
    val text: String = "",
    val authorUid: String = "",
    val authorName: String = "",
    val createdAt: Long = 0,
)
