package com.fenritra.edziennik.data.family

/**
 * Wielorazowe przypomnienia kalendarza.
 *
 * Wartości przechowujemy jako CSV — `"60,10"` znaczy
 * „1 h wcześniej" + „10 min wcześniej". `0` zawsze oznacza „dokładnie w momencie".
 */
object Reminders {

    /** Stałe presety — wygodny UI, ale dowolne offsety też zadziałają. */
    val PRESETS: List<Pair<Int, String>> = listOf(
        0 to "W momencie terminu",
        10 to "10 minut przed",
        30 to "30 minut przed",
        60 to "1 godzinę przed",
        120 to "2 godziny przed",
        1440 to "1 dzień przed",
        2880 to "2 dni przed",
        10080 to "1 tydzień przed",
    )

    /** Parsuj CSV → lista offsetów (sortowana, bez duplikatów, bez ujemnych). */
    fun parse(csv: String?): List<Int> = csv.orEmpty()
        .split(',')
        .mapNotNull { it.trim().toIntOrNull() }
        .filter { it >= 0 }
        .distinct()
        .sorted()

    /**
     * Applies the same normalisation as parse, so serialize(parse(x)) is stable.
     */
    fun serialize(offsets: List<Int>): String = offsets
        .filter { it >= 0 }
        .distinct()
        .sorted()
        .joinToString(",")

    /** Krótki opis czytelny dla UI: `"10 min przed"`, `"1 godz. przed"`, itp. */
    fun label(off: Int): String {
        // Presets win, so 60 gives "1 godzinę przed" and not "1 godz. przed".
        PRESETS.find { it.first == off }?.let { return it.second }
        return when {
            off == 0 -> "W momencie terminu"
            // Checks go from the largest unit down, so 20160 gives "2 tyg. przed" and 4320 gives
            // "3 dni przed".
            off % 10080 == 0 -> "${off / 10080} tyg. przed"
            off % 1440 == 0 -> "${off / 1440} dni przed"
            off % 60 == 0 -> "${off / 60} godz. przed"
            else -> "$off min przed"
        }
    }
}
