/*
 * Parses stored role strings into roles, matching enum names without regard to case.
 */
package com.fenritra.edziennik.data.family

/**
 * Rola użytkownika w rodzinie.
 */
enum class FamilyRole(val label: String) {
    RODZIC("Rodzic"),
    DZIECKO("Dziecko");

    companion object {
        /**
         * Null or unrecognised input falls back to DZIECKO.
         */
        fun from(s: String?): FamilyRole =
            entries.firstOrNull { it.name == s?.uppercase() } ?: DZIECKO
    }
}
