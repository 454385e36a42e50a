/*
 * Lists the task workflow states, each with a Polish display label, and turns stored status text
 * back into a state.
 */
package com.fenritra.edziennik.data.family

/**
 * Status zadania wraz z etykieta do wyswietlenia.
 */
enum class SchoolTaskStatus(val label: String) {
    DO_ZATWIERDZENIA("Do zatwierdzenia"),
    DO_ZROBIENIA("Do zrobienia"),
    DO_SPRAWDZENIA("Do sprawdzenia"),
    ZAAKCEPTOWANE("Zaakceptowane");

    companion object {
        /**
         * Matches names case-insensitively, so "do_sprawdzenia" gives DO_SPRAWDZENIA, while null
         * or unknown text falls back to DO_ZROBIENIA.
         */
        fun from(s: String?): SchoolTaskStatus = entries.firstOrNull { it.name == s?.uppercase() } ?: DO_ZROBIENIA
    }
}
