/*
 * Starts the app as one Compose tree and moves between screens through a stack of screen names
 * held in a state list. The last name picks the screen shown, opening a screen pushes its name and
 * going back pops one, so an empty stack means the home screen. The family id chosen on the home
 * screen is kept next to the stack and passed to every other screen.
 */
package com.fenritra.edziennik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.fenritra.edziennik.ui.screens.BoardScreen
import com.fenritra.edziennik.ui.screens.ChatScreen
import com.fenritra.edziennik.ui.screens.FamilyScreen
import com.fenritra.edziennik.ui.screens.HomeScreen
import com.fenritra.edziennik.ui.screens.TasksScreen
import com.fenritra.edziennik.ui.screens.TodayScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { App() } }
    }
}

/** Ekrany otwarte po kolei; powrót zamyka ostatni, pusta lista to ekran startowy. */
@Composable
private fun App() {
    var familyId by remember { mutableStateOf("") }
    val screens = remember { mutableStateListOf<String>() }
    // Back is handed only to screens shown while the stack is non-empty, so removeAt(lastIndex)
    // always has an entry to remove.
    val back = { screens.removeAt(screens.lastIndex); Unit }
    // Each call builds a separate click handler for one screen name; the same name may be pushed
    // twice, e.g. family, today, tasks after opening tasks from Today.
    val open = { screen: String -> { screens.add(screen); Unit } }
    // A name with no branch here renders nothing.
    when (screens.lastOrNull()) {
        // The id is stored before "family" is pushed, so FamilyScreen composes with the chosen
        // family.
        null -> HomeScreen(onOpenFamily = { familyId = it; screens.add("family") })
        "family" -> FamilyScreen(
            familyId, onBack = back, onOpenTasks = open("tasks"), onOpenChat = open("chat"),
            onOpenBoard = open("board"), onOpenToday = open("today"),
        )
        "today" -> TodayScreen(familyId, onBack = back, onOpenTasks = open("tasks"))
        "tasks" -> TasksScreen(familyId, onBack = back)
        "chat" -> ChatScreen(familyId, onBack = back)
        "board" -> BoardScreen(familyId, onBack = back)
    }
}
