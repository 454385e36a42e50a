/*
 * Checks the today summary per child, as the parent and then as one child, from tasks and rewards
 * seeded through the repository.
 */
package com.fenritra.edziennik

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.SchoolTask
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    @Test
    fun summaryPerChild() {
        val mama = Account("Mama")
        val janek = Account("Janek")
        val id = family("Kowalscy", mama, Account("Zosia"), janek)
        // family() leaves Janek signed in; Mama seeds the tasks and rewards.
        signInAs(mama)
        val zosia = uidOf(id, "Zosia")
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        // Relative to now: a day overdue, due tomorrow, and due in 30 days, which the summary
        // leaves out entirely.
        saveTask(id, SchoolTask(title = "Wypracowanie", subject = "Polski", childUid = zosia, dueAt = now - day))
        saveTask(id, SchoolTask(title = "Zadanie 5", childUid = zosia, dueAt = now + day))
        saveTask(id, SchoolTask(title = "Czytanka", childUid = zosia, dueAt = now + 30 * day))
        // Accepted, so Zosia holds 20 of the 50 points her reward needs, while Janek's 10 meet his
        // threshold of 10.
        saveTask(id, SchoolTask(title = "Tabliczka", childUid = zosia, points = 20), accept = true)
        saveTask(id, SchoolTask(title = "Rower", childUid = uidOf(id, "Janek"), points = 10), accept = true)
        runBlocking {
            FamilyRepository().setReward(id, zosia, "Kino", 50).getOrThrow()
            FamilyRepository().setReward(id, uidOf(id, "Janek"), "Lody", 10).getOrThrow()
        }
        app(mama) {
            click("Kowalscy")
            click("Dzis na rodzinie")
            // Zosia's points come from the one accepted task only.
            onNodeWithText("20 pkt").assertExists()
            onNodeWithText("Nagroda: Kino — 20/50 pkt").assertExists()
            // Counts for Zosia: Tabliczka accepted, Wypracowanie overdue, only Zadanie 5 upcoming.
            onNodeWithText("Zaakceptowane: 1 • Zaległe: 1 • Nadchodzące: 1").assertExists()
            onNodeWithText("⚠ Wypracowanie (Polski) — ", substring = true).assertExists()
            onNodeWithText("• Zadanie 5 — ", substring = true).assertExists()
            onNodeWithText("Czytanka", substring = true).assertDoesNotExist()
            onNodeWithText("🎉 Nagroda zdobyta: Lody!").assertExists()
        }
        app(janek) {
            click("Kowalscy")
            click("Dzis na rodzinie")
            onNodeWithText("🎉 Nagroda zdobyta: Lody!").assertExists()
            onNodeWithText("Zaakceptowane: 1 • Zaległe: 0 • Nadchodzące: 0").assertExists()
            // A child's summary shows only that child, with no row for Zosia.
            onNodeWithText("Zosia").assertDoesNotExist()
        }
    }
}
