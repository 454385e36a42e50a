/*
 * Holds one note with its author and creation time, all defaulted.
 */
package com.fenritra.edziennik.data.family

data class TaskNote(
    val id: String = "",
    val text: String = "",
    val authorUid: String = "",
    val authorName: String = "",
    val createdAt: Long = 0,
)
