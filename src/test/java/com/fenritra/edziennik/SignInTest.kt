/*
 * Walks the Google sign-in screen under Robolectric: a successful pick, signing out and in as
 * another account, and the two failure paths. Each answer is fed to the activity's pending sign-in
 * request through answerSignIn().
 */
package com.fenritra.edziennik

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.google.android.gms.auth.api.signin.pickedAccount
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signInWithGoogle() = app { activity ->
        val ala = Account("Ala")
        signIn(activity, ala)
        onNodeWithText("Zalogowano jako").assertExists()
        onNodeWithText("Ala").assertExists()
        // Each Account has its own numbered address, so this pins the exact signed-in account.
        onNodeWithText(ala.email).assertExists()
        onNodeWithText("Moje rodziny").assertExists()
    }

    @Test
    fun signOutAndInAsAnotherAccount() = app { activity ->
        signIn(activity, Account("Ala"))
        click("Wyloguj")
        onNodeWithText("Zaloguj przez Google").assertExists()
        signIn(activity, Account("Olek"))
        onNodeWithText("Olek").assertExists()
    }

    @Test
    fun cancelledPickAndAccountWithoutToken() = app { activity ->
        answerSignIn(activity) { null }
        // A null answer is delivered as RESULT_CANCELED and shown with status code 12501.
        onNodeWithText("Błąd: Logowanie przerwane lub błąd (kod 12501).").assertExists()
        // An account picked for a request that asked for no ID token comes back without one.
        answerSignIn(activity) { pickedAccount(Intent(), "Ala", "ala@example.com") }
        onNodeWithText("Błąd: Brak tokenu Google. Sprawdź Web client ID (firebase.xml) i SHA-1 w Firebase.").assertExists()
        // After the failure the sign-in button is still offered.
        onNodeWithText("Zaloguj przez Google").assertExists()
    }
}
