/*
 * Covers the home list of families: the signed-in member's role per family, creating a family from
 * the screen, and joining by invite code, first with a code that matches no family.
 */
package com.fenritra.edziennik

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.fenritra.edziennik.data.family.FamilyRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val mama = Account("Mama")
    private val zosia = Account("Zosia")

    @Test
    fun myFamiliesWithMyRoleOpen() {
        family("Kowalscy", mama, zosia)
        app(zosia) {
            // Zosia joined by code, so she is listed as a child before the family is opened.
            onNodeWithText("Twoja rola: Dziecko").assertExists()
            click("Kowalscy")
            onNodeWithText("Kod zaproszenia").assertExists()
            onNodeWithText("Zosia (Ty)").assertExists()
        }
    }

    /**
     * With no account app() signs out first, so this test signs in through the Google flow on
     * screen.
     */
    @Test
    fun createFamilyAsParent() = app { activity ->
        signIn(activity, mama)
        click("Utwórz nową rodzinę")
        type("Nazwa (np. Rodzina Kowalskich)", "Nowakowie")
        click("Utwórz")
        onNodeWithText("Nowakowie").assertExists()
        onNodeWithText("Twoja rola: Rodzic").assertExists()
    }

    @Test
    fun joinByCodeAndWrongCode() {
        val id = family("Kowalscy", mama)
        val code = runBlocking { FamilyRepository().getFamily(id)!!.inviteCode }
        app(zosia) {
            click("Dołącz kodem od rodzica")
            type("Kod od rodzica", "XXXXXX")
            click("Dołącz")
            onNodeWithText("Błąd: Nie znaleziono rodziny o takim kodzie").assertExists()
            click("Dołącz kodem od rodzica")
            // The real code, lowercased and wrapped in spaces, still joins, so entry is trimmed
            // and compared regardless of case.
            type("Kod od rodzica", " ${code.lowercase()} ")
            click("Dołącz")
            onNodeWithText("Kowalscy").assertExists()
            onNodeWithText("Twoja rola: Dziecko").assertExists()
        }
    }
}
