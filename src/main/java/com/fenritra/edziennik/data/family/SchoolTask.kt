/*
 * Describes one school task for a child as an immutable record whose every property has a default,
 * so an instance can be built without arguments. The status is kept as an enum name string and
 * read back through SchoolTaskStatus.from.
 */
package com.fenritra.edziennik.data.family

/**
 * A new task starts as DO_ZROBIENIA with 10 points, no due date and recurrence "NONE".
 */
data class SchoolTask(
    val id: String = "",
    val subject: String = "",            // przedmiot
    val title: String = "",              // nazwa zadania
    val description: String = "",
    val dueAt: Long? = null,             // termin wykonania
    val childUid: String = "",           // przypisany uczen
    val childName: String = "",
    val ownerUid: String = "",           // rodzic/opiekun
    val status: String = SchoolTaskStatus.DO_ZROBIENIA.name,
    val points: Long = 10,
    val reminders: String = "",
    val createdBy: String = "",          // uid tworcy
    val createdByChild: Boolean = false, // zadanie dodane przez dziecko
    val recurrence: String = "NONE",
    val reminderSent: Boolean = false,
    val updatedAt: Long = 0,
)
