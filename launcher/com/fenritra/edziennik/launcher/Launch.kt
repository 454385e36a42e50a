// The phone's part for README's start (not part of the app): shows MainActivity's content in a real
// window under Robolectric, keeps the main looper running, answers the Google sign-in request with a
// plain account picker and shows the last intent that the app started, where a phone would open another app.
package com.fenritra.edziennik.launcher

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenritra.edziennik.MainActivity
import com.fenritra.edziennik.R
import com.google.android.gms.auth.api.signin.pickedAccount
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Asks AWT first (RobolectricTestRunner would force headless), then runs [LaunchApp] under Robolectric. */
fun main() {
    // The returned value is not used; only making this call before the runner starts matters.
    GraphicsEnvironment.isHeadless()
    // Runs the test class in this JVM and blocks until run() returns, which happens once the
    // window has been closed.
    val result = JUnitCore.runClasses(LaunchApp::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when the run had no failures, and exitProcess ends the JVM whatever
    // threads are still running.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shadow records the activities the app starts and lets a result be handed back to the
        // activity.
        val phone = shadowOf(activity)
        // Work posted here from the Swing thread waits on the main looper until the polling loop
        // below idles it.
        val main = Handler(Looper.getMainLooper())
        var request by mutableStateOf<Intent?>(null)
        var lastIntent by mutableStateOf<String?>(null)
        // Counted down once by windowClosed, and the polling loop runs until then.
        val closed = CountDownLatch(1)
        SwingUtilities.invokeAndWait {
            // Gives the Swing thread its own looper for Android code that asks for one; the check
            // avoids a second Looper.prepare, which would throw.
            if (Looper.myLooper() == null) Looper.prepare()
            ComposeWindow().apply {
                title = activity.getString(R.string.app_name)
                // Disposing on close is what fires windowClosed; a window that is only hidden
                // would leave the latch shut.
                defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosed(e: WindowEvent?) = closed.countDown()
                })
                setContent {
                    Column(Modifier.fillMaxSize()) {
                        // weight(1f) gives the app all the height the intent bar leaves; the !!
                        // throws if the activity holds no content.
                        Box(Modifier.weight(1f)) { activity.composeContent!!() }
                        lastIntent?.let {
                            Text("Otwarto: $it", Modifier.fillMaxWidth().background(Color.DarkGray).padding(8.dp), color = Color.White)
                        }
                    }
                    request?.let { req ->
                        AccountPicker { name, email ->
                            request = null
                            // Anuluj passes two nulls, so data stays null; otherwise the name and
                            // e-mail are turned into the result data for req.
                            val data = if (name == null || email == null) null else pickedAccount(req, name, email)
                            // The result goes through the main looper rather than this Swing
                            // thread and reaches the activity at the next idle() below; null data
                            // means RESULT_CANCELED.
                            main.post { phone.receiveResult(req, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data) }
                        }
                    }
                }
                setSize(480, 820)
                isVisible = true
            }
        }
        // Wakes every 16 ms; await returns true once the window is closed, which ends the loop and
        // with it run().
        while (!closed.await(16, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            // Each started activity is recorded twice; one with a request code is the sign-in, for the picker.
            val forResult = phone.nextStartedActivityForResult
            val started = phone.nextStartedActivity
            // A request code below zero falls through to the else branch; when a sign-in request
            // is taken, the plain record read in the same pass is dropped.
            if (forResult != null && forResult.requestCode >= 0) request = forResult.intent
            else if (started != null) lastIntent = describe(started)
        }
    }
}

/** The intent's action, data and text; for a chooser, those of the intent that it offers. */
private fun describe(intent: Intent): String {
    // A chooser carries the offered intent in EXTRA_INTENT; if that extra is absent the chooser
    // itself is described.
    val shown = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent else intent
    // Absent parts are skipped, so an ACTION_SEND intent with text "hi" and no data gives
    // "android.intent.action.SEND hi".
    return listOfNotNull(shown.action, shown.dataString, shown.getStringExtra(Intent.EXTRA_TEXT)).joinToString(" ")
}

/** Google's account picker: a name and an e-mail, then OK, or Anuluj (both null). */
@Composable
private fun AccountPicker(onDone: (String?, String?) -> Unit) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        ElevatedCard(Modifier.padding(24.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Wybierz konto Google", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(name, { name = it }, label = { Text("Imię i nazwisko") }, singleLine = true)
                // The e-mail is trimmed on every keystroke, so spaces never reach the '@' check or
                // the result.
                OutlinedTextField(email, { email = it.trim() }, label = { Text("E-mail") }, singleLine = true)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { onDone(null, null) }) { Text("Anuluj") }
                    // OK needs a non-blank name and an '@' anywhere in the e-mail; the name is
                    // trimmed only when it is handed over.
                    Button(enabled = name.isNotBlank() && '@' in email, onClick = { onDone(name.trim(), email) }) { Text("OK") }
                }
            }
        }
    }
}
