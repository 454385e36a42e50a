package com.fenritra.edziennik

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.fenritra.edziennik.data.auth.AuthManager
import com.fenritra.edziennik.data.family.FamilyRepository
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.pickedAccount
import com.google.firebase.auth.FirebaseAuth
import com.fenritra.edziennik.data.family.SchoolTask
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Counts every Account made, so each gets an email no earlier one had.
 */
private var accounts = 0

/** A Google account that no other test uses. */
class Account(val name: String) {
    val email = "${name.lowercase()}.${++accounts}@example.com"
}

/** Starts MainActivity as the phone would, signed in as [account] (or as nobody), and runs [test] on its content. */
@OptIn(ExperimentalTestApi::class)
fun app(account: Account? = null, test: ComposeUiTest.(MainActivity) -> Unit) {
    // Signing in comes before the activity is built, so its first screen already shows that
    // account.
    if (account == null) FirebaseAuth.getInstance().signOut() else signInAs(account)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runComposeUiTest {
        // Shows the activity's composable in the test host so the finders reach it. This fails if
        // the activity set none.
        setContent { activity.composeContent!!() }
        test(activity)
    }
}

/** Signs [account] in through AuthManager, with the ID token that the account picker gives. */
fun signInAs(account: Account) {
    val auth = AuthManager(RuntimeEnvironment.getApplication())
    val picked = pickedAccount(auth.googleSignInClient().signInIntent, account.name, account.email)
    // A missing ID token fails on !!, and getOrThrow rethrows a failed sign-in.
    auth.signInWithGoogleIdToken(GoogleSignIn.getSignedInAccountFromIntent(picked).result.idToken!!) { it.getOrThrow() }
}

/** [parent]'s family [name], joined by code by [children], set up through FamilyRepository; gives its id. */
fun family(name: String, parent: Account, vararg children: Account): String = runBlocking {
    val repo = FamilyRepository()
    // Each child signs in before joining, so this returns with the last child signed in, or the
    // parent if there are none.
    signInAs(parent)
    val id = repo.createFamily(name).getOrThrow()
    val code = repo.getFamily(id)!!.inviteCode
    children.forEach { signInAs(it); repo.joinByCode(code).getOrThrow() }
    id
}

/** The uid of [name] in family [id]. */
fun uidOf(id: String, name: String) = runBlocking { FamilyRepository().observeMembers(id).first() }.first { it.displayName == name }.uid

/** Saves [task] in family [id] as the one signed in, accepted when [accept] (its points credited); gives it with its id. */
fun saveTask(id: String, task: SchoolTask, accept: Boolean = false): SchoolTask = runBlocking {
    val repo = FamilyRepository()
    // Carries the stored id so that accepting, notes or edits address the saved task.
    val saved = task.copy(id = repo.saveTask(id, task).getOrThrow())
    if (accept) repo.acceptTask(id, saved).getOrThrow()
    saved
}

/** Taps "Zaloguj przez Google" and answers the sign-in request with [answer]'s intent (null: cancelled). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.answerSignIn(activity: Activity, answer: (Intent) -> Intent?) {
    onNodeWithText("Zaloguj przez Google").performClick()
    waitForIdle()
    val request = shadowOf(activity).nextStartedActivityForResult
    val data = answer(request.intent)
    // A null answer is sent back as cancelled, anything else as RESULT_OK with that data.
    shadowOf(activity).receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    waitForIdle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.signIn(activity: Activity, account: Account) =
    answerSignIn(activity) { pickedAccount(it, account.name, account.email) }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String) {
    val node = onNodeWithText(text)
    // Scrolling fails for a node outside a scrollable column, and that failure is ignored.
    runCatching { node.performScrollTo() } // where it stands in a scrolled column
    node.performClick()
    waitForIdle()
}

/** Where the node showing [text] starts from the top, to compare the order of two rows. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.top(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

/** Types [text] into the field labelled [label]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)

/** Lets [who] act through FamilyRepository while the screen, held still, stays [me]'s. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.asOther(who: Account, me: Account, act: suspend FamilyRepository.() -> Unit) {
    // The test clock stops advancing while [who] is signed in. It runs again only once [me] is
    // signed back in.
    mainClock.autoAdvance = false
    signInAs(who)
    runBlocking { FamilyRepository().act() }
    signInAs(me)
    mainClock.autoAdvance = true
    waitForIdle()
}
