/*
 * Exercises the family screen from the parent's and the child's side: sharing the invite code, the
 * member list with roles, points and phones, editing and removing a member, deleting the family
 * and moving between the family's screens. Families are built with family() and checked both on
 * screen and, where state must be gone, by reading Firestore directly with members().
 */
package com.fenritra.edziennik

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import com.fenritra.edziennik.data.family.FamilyRepository
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private val mama = Account("Mama")
    private val zosia = Account("Zosia")
    private val repo = FamilyRepository()

    @Test
    fun inviteCodeSharedByChooser() {
        val code = runBlocking { repo.getFamily(family("Kowalscy", mama))!!.inviteCode }
        app(mama) { activity ->
            click("Kowalscy")
            onNodeWithText(code).assertExists()
            click("Wyślij")
            // The share button starts a chooser whose wrapped intent is an ACTION_SEND carrying
            // the invite code at the end of its text.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Kod zaproszenia: $code"))
        }
    }

    @Test
    fun membersWithRolePointsPhoneAndSms() {
        val id = family("Kowalscy", mama, zosia)
        // family() leaves Zosia signed in, so this stores Zosia's number, and Mama later sees it
        // on Zosia's row.
        runBlocking { repo.setMyPhone(id, "600 100 200").getOrThrow() }
        app(mama) { activity ->
            click("Kowalscy")
            onNodeWithText("Członkowie (2)").assertExists()
            onNodeWithText("Mama (Ty)").assertExists()
            onNodeWithText("Rodzic • 0 pkt").assertExists()
            onNodeWithText("Dziecko • 0 pkt").assertExists()
            onNodeWithText("tel: 600 100 200").assertExists()
            // click() needs a single match, so only the one member with a phone has an SMS button;
            // the smsto URI keeps the number's spaces.
            click("Wyślij SMS")
            assertEquals("smsto:600 100 200", shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun saveMyPhoneNumber() {
        family("Kowalscy", mama, zosia)
        app(zosia) {
            click("Kowalscy")
            // Shown as +48 600123: the brackets and the dash are dropped, the space after the
            // prefix stays.
            type("Numer telefonu", "+48 (600)-123")
            click("Zapisz numer")
            onNodeWithText("Zapisano numer.").assertExists()
            onNodeWithText("tel: +48 600123").assertExists()
        }
    }

    @Test
    fun parentEditsMember() {
        val id = family("Kowalscy", mama, zosia)
        app(mama) {
            click("Kowalscy")
            click("Edytuj")
            // With the editor open there are two phone fields and two save-number buttons; the
            // test types into and saves the last of each, giving tel: 601 2.
            onAllNodesWithText("Numer telefonu").onLast().performTextInput("601 (2)")
            onAllNodesWithText("Zapisz numer").onLast().performClick()
            waitForIdle()
            onNodeWithText("tel: 601 2").assertExists()
            click("Edytuj")
            click("🦊")
            click("Zapisz awatar")
            onNodeWithText("Zapisano awatar.").assertExists()
            type("Nazwa nagrody", "Kino")
            type("Próg punktów", "50")
            click("Zapisz nagrodę")
            onNodeWithText("Zapisano nagrodę.").assertExists()
            click("Zamknij")
            onNodeWithText("🦊 Zosia").assertExists()
            click("Edytuj")
            // The first radio button makes Zosia a parent, so afterwards two rows read Rodzic • 0
            // pkt.
            onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
            waitForIdle()
            onNodeWithText("Zmieniono rolę.").assertExists()
            assertEquals(2, onAllNodesWithText("Rodzic • 0 pkt").fetchSemanticsNodes().size)
            click("Edytuj")
            click("Usuń z rodziny")
            onNodeWithText("Usunięto członka.").assertExists()
            onNodeWithText("Członkowie (1)").assertExists()
        }
        // Checked in Firestore, not only on screen: one member document remains.
        assertEquals(1, members(id).size)
    }

    @Test
    fun failedSaveShowsNoPermission() {
        val id = family("Kowalscy", mama, zosia)
        app(mama) {
            click("Kowalscy")
            click("Edytuj")
            // Removes Zosia behind the open editor, so the next save must fail and show the
            // no-permission message.
            runBlocking { repo.removeMember(id, members(id).first { it.id != repo.myUid }.id) }
            click("Zapisz nagrodę")
            onNodeWithText("Brak uprawnień.").assertExists()
        }
    }

    @Test
    fun parentDeletesFamily() {
        val id = family("Kowalscy", mama, zosia)
        app(mama) {
            click("Kowalscy")
            click("Usuń rodzinę")
            click("Usuń")
            onNodeWithText("Moje rodziny").assertExists()
            onNodeWithText("Kowalscy").assertDoesNotExist()
        }
        // Checked straight in Firestore: no member documents, no family document, and Mama's own
        // families subcollection is empty.
        assertEquals(0, members(id).size)
        val db = FirebaseFirestore.getInstance()
        assertEquals(false, db.collection("families").document(id).get().result.exists())
        assertEquals(0, db.collection("users").document(repo.myUid).collection("families").get().result.documents.size)
    }

    @Test
    fun familyOpensEachScreenAndComesBack() {
        family("Kowalscy", mama)
        app(mama) {
            click("Kowalscy")
            // Each button must open a screen showing its paired text, and back must return to the
            // family screen with its invite code.
            for ((button, shown) in listOf("Dzis na rodzinie" to "Szczegóły zadań", "Zadania rodzinne" to "Moje prywatne zadania",
                "Czat rodzinny" to "Wiadomość", "Tablica ogłoszeń" to "Brak wpisów. Dodaj pierwszy przyciskiem poniżej.")) {
                click(button)
                onNodeWithText(shown).assertExists()
                click("\u2190 Wstecz")
                onNodeWithText("Kod zaproszenia").assertExists()
            }
            // Back from task details returns to the today screen, not to the family screen.
            click("Dzis na rodzinie")
            click("Szczegóły zadań")
            click("\u2190 Wstecz")
            onNodeWithText("Szczegóły zadań").assertExists()
        }
    }

    /**
     * Reads the members subcollection straight from Firestore, bypassing FamilyRepository.
     */
    private fun members(id: String) =
        FirebaseFirestore.getInstance().collection("families").document(id).collection("members").get().result.documents
}
