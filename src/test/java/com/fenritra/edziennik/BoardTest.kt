/*
 * Drives the announcement board through the real MainActivity under Robolectric, with setup done
 * straight through FamilyRepository. Each test builds a family with board(), seeds notes or
 * profiles as the signed-in parent, then opens the app as one member and checks which notes,
 * pop-ups and delete buttons that member sees.
 */
package com.fenritra.edziennik

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenritra.edziennik.data.family.FamilyRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardTest {
    private val mama = Account("Mama")
    private val zosia = Account("Zosia")
    private val janek = Account("Janek")
    private val repo = FamilyRepository()

    /**
     * family() leaves its last child signed in, so signing Mama back in makes later calls on repo
     * act as the parent.
     */
    private fun board(vararg children: Account): String {
        val id = family("Kowalscy", mama, *children)
        signInAs(mama)
        return id
    }

    @Test
    fun parentAddsNoteToPickedChild() {
        val id = board(zosia, janek)
        runBlocking { repo.setMemberProfile(id, uidOf(id, "Janek"), "", 0xFF2E7D32).getOrThrow() }
        app(mama) {
            click("Kowalscy")
            click("Tablica ogłoszeń")
            click("Janek")
            // Matches the one clickable node with neither text nor a content description; onNode
            // fails if zero or several such nodes exist, so another unlabeled clickable on this
            // screen would break the test.
            onNode(hasClickAction() and !keyIsDefined(SemanticsProperties.Text) and !keyIsDefined(SemanticsProperties.ContentDescription)).performClick()
            waitForIdle()
            onNodeWithText("Wpis na tablicę Janek").assertExists()
            type("Treść (np. lista zakupów)", "Kup mleko")
            click("Dodaj")
            onNodeWithText("Kup mleko").assertExists()
            onNodeWithText("Mama · ", substring = true).assertExists()
            click("Zosia")
            // Notes belong to the picked child: the note added for Janek is gone once Zosia is
            // picked.
            onNodeWithText("Kup mleko").assertDoesNotExist()
        }
    }

    @Test
    fun childSeesBoardAndPopUpForNewNote() {
        val id = board(zosia)
        val uid = uidOf(id, "Zosia")
        runBlocking { repo.addBoardNote(id, uid, "Stara kartka").getOrThrow() }
        app(zosia) {
            click("Kowalscy")
            click("Tablica ogłoszeń")
            onNodeWithText("Wpisy od rodziców").assertExists()
            assertEquals(1, onAllNodesWithText("Stara kartka").fetchSemanticsNodes().size)
            // The note was added by Mama through repo, so Zosia gets no delete button for it.
            onNodeWithContentDescription("Usuń").assertDoesNotExist()
            // Keeps the next note from being added in the same millisecond as the old one.
            Thread.sleep(2)
            asOther(mama, zosia) { addBoardNote(id, uid, "Nowa kartka").getOrThrow() }
            // The new note in the list and in the pop-up; none for the old one.
            assertEquals(2, onAllNodesWithText("Nowa kartka").fetchSemanticsNodes().size)
            assertEquals(1, onAllNodesWithText("Stara kartka").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun authorDeletesOwnNote() {
        val id = board(zosia)
        runBlocking { repo.addBoardNote(id, uidOf(id, "Zosia"), "Kup mleko").getOrThrow() }
        app(mama) {
            click("Kowalscy")
            click("Tablica ogłoszeń")
            // Mama wrote the note through repo, so as its author she gets the one delete button
            // this click needs.
            onNodeWithContentDescription("Usuń").performClick()
            waitForIdle()
            onNodeWithText("Kup mleko").assertDoesNotExist()
        }
    }
}
