/*
 * Tests the family task list for Mama and Zosia, with a third child to check that tasks stay per
 * child. Tasks are seeded through saveTask(), optionally accepted so they land in the archive,
 * then tasksAs() opens the task screen as a member to check ordering, statuses, reminders,
 * recurrence, approval flows, private tasks and notes.
 */
package com.fenritra.edziennik

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.SchoolTask
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val mama = Account("Mama")
    private val zosia = Account("Zosia")
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Taken once per test instance, so every due date within a test is relative to the same
     * moment.
     */
    private val now = System.currentTimeMillis()
    private lateinit var id: String
    private lateinit var z: String

    @Before
    fun family() {
        id = family("Kowalscy", mama, zosia, Account("Janek"))
        // family() ends with Janek signed in; Mama is signed in again so the seeding runs as the
        // parent.
        signInAs(mama)
        z = uidOf(id, "Zosia")
    }

    private fun tasksAs(who: Account, check: ComposeUiTest.() -> Unit) = app(who) {
        click("Kowalscy")
        click("Zadania rodzinne")
        check()
    }

    @Test
    fun currentByDueDateAndArchive() {
        // Reminders 1440 and 10 are minutes: 1440 shows as 1 dzień przed, and the list is shown
        // smallest first.
        saveTask(id, SchoolTask(title = "Później", childUid = z, dueAt = now + 2 * day, reminders = "1440,10", recurrence = "WEEKLY"))
        saveTask(id, SchoolTask(title = "Wcześniej", childUid = z, dueAt = now + day))
        saveTask(id, SchoolTask(title = "Janka", childUid = uidOf(id, "Janek")))
        saveTask(id, SchoolTask(title = "Stare", childUid = z), accept = true)
        tasksAs(mama) {
            assertTrue(top("Wcześniej") < top("Później"))
            onNodeWithText("Przypomnienia: 10 minut przed, 1 dzień przed").assertExists()
            onNodeWithText("Co tydzień").assertExists()
            onNodeWithText("Janka").assertExists()
            // An accepted task leaves the current list and is counted in the archive tab.
            onNodeWithText("Stare").assertDoesNotExist()
            click("Archiwum (1)")
            onNodeWithText("Stare").assertExists()
        }
        tasksAs(zosia) {
            onNodeWithText("Wcześniej").assertExists()
            // Zosia sees only her own tasks, not Janek's.
            onNodeWithText("Janka").assertDoesNotExist()
        }
    }

    @Test
    fun addAndEditTask() {
        tasksAs(mama) {
            click("Dodaj zadanie")
            // Saving is disabled while the form is empty.
            onNodeWithText("Zapisz").assertIsNotEnabled()
            type("Przedmiot", "Matma")
            type("Tytuł", "Zadanie 7")
            type("Termin (dd.MM.yyyy HH:mm)", "05.03.2030 17:30")
            click("Zosia")
            click("1 dzień przed")
            click("Co miesiąc")
            click("Zapisz")
            onNodeWithText("Matma • Zosia").assertExists()
            onNodeWithText("Termin: 05.03.2030 17:30").assertExists()
            onNodeWithText("Przypomnienia: 1 dzień przed").assertExists()
            onNodeWithText("Co miesiąc").assertExists()
            click("Edytuj")
            onNodeWithText("Tytuł").performTextReplacement("Zadanie 8")
            click("Zapisz")
            onNodeWithText("Zadanie 8").assertExists()
        }
        tasksAs(zosia) {
            click("Dodaj zadanie")
            type("Tytuł", "Projekt")
            click("Zapisz")
            // A child's task given no points shows 10 points and waits for a parent's approval.
            onNodeWithText("10 pkt • Do zatwierdzenia").assertExists()
        }
    }

    @Test
    fun parentApprovesChildsTask() {
        signInAs(zosia)
        runBlocking { FamilyRepository().saveTask(id, SchoolTask(title = "Projekt", childUid = z), byChild = true).getOrThrow() }
        tasksAs(mama) {
            click("Zatwierdź")
            // Approval moves the task from Do zatwierdzenia to Do zrobienia.
            onNodeWithText("10 pkt • Do zrobienia").assertExists()
        }
    }

    @Test
    fun childSubmitsTask() {
        saveTask(id, SchoolTask(title = "Czytanka", childUid = z))
        tasksAs(zosia) {
            // Marking it done sends it to the parent for checking.
            click("Zrobione")
            onNodeWithText("10 pkt • Do sprawdzenia").assertExists()
        }
    }

    @Test
    fun parentAcceptsOrRejects() {
        val due = now + day
        saveTask(id, SchoolTask(title = "Rower", childUid = z, status = "DO_SPRAWDZENIA", points = 15, dueAt = due, recurrence = "WEEKLY"))
        saveTask(id, SchoolTask(title = "Kino", childUid = z, status = "DO_SPRAWDZENIA", dueAt = due + day))
        tasksAs(mama) {
            // Rower is due a day before Kino, so it holds the first Akceptuj; accepting the weekly
            // task archives it and adds a new 15-point one due seven days later: now + 1 day
            // becomes now + 8 days.
            onAllNodesWithText("Akceptuj").onFirst().performClick()
            waitForIdle()
            onNodeWithText("Archiwum (1)").assertExists()
            onNodeWithText("15 pkt • Do zrobienia").assertExists()
            onNodeWithText("Termin: " + SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(due + 7 * day))).assertExists()
            // Only Kino still awaits checking; rejecting it returns it to Do zrobienia with its
            // default 10 points.
            click("Odrzuć")
            onNodeWithText("10 pkt • Do zrobienia").assertExists()
            click("\u2190 Wstecz")
            // Zosia is credited only the 15 points of the accepted task.
            onNodeWithText("Dziecko • 15 pkt").assertExists()
        }
    }

    @Test
    fun restoreWithNewDueDateAndDelete() {
        saveTask(id, SchoolTask(title = "Stare", childUid = z), accept = true)
        tasksAs(mama) {
            click("Archiwum (1)")
            click("Przywróć")
            // 30 February does not exist, so the restore is refused and the task stays archived.
            type("Nowy termin (dd.MM.yyyy HH:mm)", "30.02.2030 10:00")
            // Two Przywróć buttons now exist; the last one confirms the new date.
            onAllNodesWithText("Przywróć").onLast().performClick()
            waitForIdle()
            onNodeWithText("Nieprawidłowa data: 30.02.2030 10:00").assertExists()
            onNodeWithText("Archiwum (1)").assertExists()
            click("Przywróć")
            type("Nowy termin (dd.MM.yyyy HH:mm)", "01.02.2030 10:00")
            onAllNodesWithText("Przywróć").onLast().performClick()
            waitForIdle()
            click("Archiwum (0)")
            click("Aktualne")
            onNodeWithText("Termin: 01.02.2030 10:00").assertExists()
            click("Usuń")
            onNodeWithText("Stare").assertDoesNotExist()
        }
    }

    @Test
    fun myPrivateTasks() {
        runBlocking { FamilyRepository().savePrivateTask(id, SchoolTask(title = "Mamy")).getOrThrow() }
        tasksAs(zosia) {
            // Mama's private task is hidden from Zosia.
            onNodeWithText("Mamy").assertDoesNotExist()
            click("Dodaj prywatne zadanie")
            type("Tytuł", "Pokój")
            click("Zapisz")
            // The new task's single toggleable control turns on with the first tap and off with
            // the second.
            onNode(isToggleable()).performClick()
            waitForIdle()
            onNode(isToggleable()).assertIsOn().performClick()
            waitForIdle()
            onNode(isToggleable()).assertIsOff()
            click("Usuń")
            onNodeWithText("Pokój").assertDoesNotExist()
        }
    }

    @Test
    fun notesUnderTask() {
        val task = saveTask(id, SchoolTask(title = "Czytanka", childUid = z))
        // Added while Mama is signed in, so Zosia sees no delete button for this note.
        runBlocking { FamilyRepository().addNote(id, task.id, false, "Pamiętaj o zeszycie").getOrThrow() }
        tasksAs(zosia) {
            click("Notatki")
            onNodeWithText("Usuń").assertDoesNotExist()
            type("Nowa notatka", "Zrobię jutro")
            click("Dodaj notatkę")
            // Notes read oldest first.
            assertTrue(top("Pamiętaj o zeszycie") < top("Zrobię jutro"))
            onNodeWithText("Zosia · ", substring = true).assertExists()
            // Only Zosia's own note has a delete button, so this click finds a single match.
            click("Usuń")
            onNodeWithText("Zrobię jutro").assertDoesNotExist()
        }
    }
}
