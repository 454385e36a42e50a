/*
 * Tests FamilyRepository directly, without the UI: how accepting credits points and repeats tasks,
 * the sort order of each observed list, and the errors given when signed out or outside the
 * family.
 */
package com.fenritra.edziennik.data.family

import com.fenritra.edziennik.Account
import com.fenritra.edziennik.family
import com.fenritra.edziennik.saveTask
import com.fenritra.edziennik.signInAs
import com.fenritra.edziennik.uidOf
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val repo = FamilyRepository()
    private val mama = Account("Mama")

    @Test
    fun acceptCreditsAndRepeatsOnlyWhereItCan() = runBlocking {
        val id = family("Kowalscy", mama, Account("Zosia"))
        val zosia = uidOf(id, "Zosia")
        // A daily task without a due date, a one-off task, and a task with no child are all
        // accepted.
        saveTask(id, SchoolTask(title = "Bez terminu", childUid = zosia, points = 5, recurrence = "DAILY"), accept = true)
        saveTask(id, SchoolTask(title = "Raz", childUid = zosia, points = 7, dueAt = 1_000L), accept = true)
        saveTask(id, SchoolTask(title = "Bez dziecka", dueAt = 1_000L), accept = true)
        // Zosia gets 5 + 7 = 12; the childless task credits no one.
        assertEquals(12L, repo.observeMembers(id).first().first { it.uid == zosia }.points)
        // Still exactly three tasks: none of them produced a repeat.
        assertEquals(List(3) { "ZAAKCEPTOWANE" }, repo.observeTasks(id).first().map { it.status })
    }

    @Test
    fun listsComeInTheirOrder() = runBlocking {
        val id = family("kowalscy", mama, Account("zosia"), Account("Adam"))
        repo.createFamily("Nowakowie").getOrThrow()
        repo.createFamily("babcia").getOrThrow()
        // Names sort without regard to case: babcia, kowalscy, Nowakowie, where a plain string
        // sort would put Nowakowie first.
        assertEquals(listOf("babcia", "kowalscy", "Nowakowie"), repo.observeMyFamilies().first().map { it.name })
        assertEquals(listOf("Adam", "Mama", "zosia"), repo.observeMembers(id).first().map { it.displayName })
        repo.savePrivateTask(id, SchoolTask(title = "Kiedyś")).getOrThrow()
        repo.savePrivateTask(id, SchoolTask(title = "Jutro", dueAt = 2_000L)).getOrThrow()
        repo.savePrivateTask(id, SchoolTask(title = "Dziś", dueAt = 1_000L)).getOrThrow()
        // Dated private tasks come earliest first and the undated one last.
        assertEquals(listOf("Dziś", "Jutro", "Kiedyś"), repo.observeMyPrivateTasks(id).first().map { it.title })
        val adam = uidOf(id, "Adam")
        repo.addBoardNote(id, adam, "Pierwsza").getOrThrow()
        Thread.sleep(2)
        repo.addBoardNote(id, adam, "Druga").getOrThrow()
        // Board notes come newest first; the pause keeps the two additions at least two
        // milliseconds apart.
        assertEquals(listOf("Druga", "Pierwsza"), repo.observeBoardNotes(id, adam).first().map { it.text })
    }

    @Test
    fun signedOutOrNotAMemberFails() = runBlocking {
        val id = family("Kowalscy", mama)
        signInAs(Account("Obcy"))
        // Signed in but not a member, setting a phone fails.
        assertEquals(true, repo.setMyPhone(id, "600").isFailure)
        FirebaseAuth.getInstance().signOut()
        val failures = listOf(repo.createFamily("X"), repo.joinByCode("ABC"), repo.sendMessage(id, "x"), repo.addBoardNote(id, "u", "x"))
        assertEquals(List(4) { "Nie jesteś zalogowany" }, failures.map { it.exceptionOrNull()?.message })
        // When signed out, the families flow gives an empty list instead of failing.
        assertEquals(emptyList<Family>(), repo.observeMyFamilies().first())
    }
}
