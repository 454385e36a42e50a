/*
 * Checks the family chat as Mama and Zosia: sending from the screen, deleting one's own message,
 * and emoji reactions. Messages are seeded by send(), which signs the sender in first because
 * sendMessage takes no author; chatAs() then opens the app as another member and walks to the chat
 * screen.
 */
package com.fenritra.edziennik

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenritra.edziennik.data.family.FamilyRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val mama = Account("Mama")
    private val zosia = Account("Zosia")
    private lateinit var id: String

    @Before
    fun family() {
        id = family("Kowalscy", mama, zosia)
    }

    private fun chatAs(who: Account, check: ComposeUiTest.() -> Unit) = app(who) {
        click("Kowalscy")
        click("Czat rodzinny")
        check()
    }

    private fun send(who: Account, text: String) {
        signInAs(who)
        runBlocking { FamilyRepository().sendMessage(id, text).getOrThrow() }
    }

    @Test
    fun sendAndReadMessages() {
        chatAs(mama) {
            // Before anything is typed the send button is disabled.
            onNodeWithText("Wyślij").assertIsNotEnabled()
            type("Wiadomość", "Cześć")
            click("Wyślij")
            onNodeWithText("Mama · ", substring = true).assertExists()
        }
        Thread.sleep(2)
        chatAs(zosia) {
            type("Wiadomość", "Hej")
            click("Wyślij")
            // Mama's earlier message is laid out above Zosia's reply.
            assertTrue(top("Cześć") < top("Hej"))
            onNodeWithText("Zosia · ", substring = true).assertExists()
        }
    }

    @Test
    fun deleteMyOwnMessage() {
        send(mama, "Obiad o 14")
        send(zosia, "Będę później")
        chatAs(zosia) {
            // This click needs exactly one match, so only Zosia's own message shows a delete
            // button.
            onNodeWithContentDescription("Usuń wiadomość").performClick()
            waitForIdle()
            onNodeWithText("Będę później").assertDoesNotExist()
            onNodeWithText("Obiad o 14").assertExists()
            onNodeWithContentDescription("Usuń wiadomość").assertDoesNotExist()
        }
    }

    @Test
    fun reactWithEmoji() {
        send(mama, "Obiad o 14")
        // single() fails unless the chat holds exactly Mama's one message.
        val message = runBlocking { FamilyRepository().observeMessages(id).first() }.single()
        signInAs(zosia)
        runBlocking { FamilyRepository().toggleReaction(id, message.id, "👍", null).getOrThrow() }
        chatAs(mama) {
            onNodeWithText("👍 1").assertExists()
            // Tapping the bare emoji adds Mama's reaction to Zosia's, so 1 becomes 2; tapping 😂
            // then moves Mama's reaction, leaving 😂 1 and 👍 1, and tapping 😂 again removes it.
            click("👍")
            onNodeWithText("👍 2").assertExists()
            click("😂")
            onNodeWithText("😂 1", substring = true).assertExists()
            onNodeWithText("👍 1", substring = true).assertExists()
            click("😂")
            onNodeWithText("👍 1").assertExists()
        }
    }
}
