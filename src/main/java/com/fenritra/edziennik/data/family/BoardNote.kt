package com.fenritra.edziennik.data.family

/**
 * Wpis na tablicy dziecka (childUid), dodany przez authorUid.
 */
data class BoardNote(
    val id: String = "",
    val childUid: String = "",
    val text: String = "",
    val authorUid: String = "",
    val authorName: String = "",
    val createdAt: Long = 0,
)
