/*
 * Shows a family message board for a single child, where parents post and delete notes and the
 * child reads them. The member list from the repository decides the viewer's role, and the role
 * decides whose board is shown: a parent picks a child with chips, while a child sees their own
 * board. Notes are streamed from the repository for the resolved child uid. Adds go through a
 * prompt dialog and a coroutine that reports the result in a text line, and a delete icon appears
 * on the viewer's own notes. On a child's screen, an effect compares the newest note time with the
 * last seen time and opens a dialog when a newer note arrives.
 */
package com.fenritra.edziennik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.edziennik.data.family.BoardNote
import com.fenritra.edziennik.data.family.FamilyMember
import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.FamilyRole
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Formats each note's createdAt, passed to Date as epoch milliseconds, as day.month.year
 * hour:minute in the Polish locale. This single top-level instance serves every composition of the
 * screen.
 */
private val boardFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("pl"))

/** Tablica komunikatów rodzic → dziecko (ogłoszenia, zakupy itp.). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardScreen(familyId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The repository is created once per composition of this screen and kept across
    // recompositions. myUid is read from it on every recomposition.
    val repo = remember { FamilyRepository() }
    val myUid = repo.myUid

    // Keyed on familyId, so the flow is rebuilt only when the family changes. Until the first
    // emission the list is empty, so me is null and isParent is false, and the screen behaves as
    // the child view with myUid as the board.
    val members by remember(familyId) { repo.observeMembers(familyId) }
        .collectAsState(initial = emptyList())
    val me = members.firstOrNull { it.uid == myUid }
    val isParent = me?.role == FamilyRole.RODZIC
    val children = members.filter { it.role == FamilyRole.DZIECKO }

    // Dziecko widzi tablicę swoją; rodzic — wybranego dziecka.
    // The parent's pick holds while that child stays in the family; with no pick, the first child is shown.
    var selectedChild by remember { mutableStateOf<String?>(null) }
    // Example: a parent with children a and b who tapped b sees b. If b leaves, children becomes
    // [a], the pick no longer matches, and a is shown. A child always gets myUid. If nothing
    // resolves, the result is an empty string, which the blank checks below treat as no board.
    val childUid = (if (isParent) selectedChild?.takeIf { s -> children.any { it.uid == s } } ?: children.firstOrNull()?.uid else myUid) ?: ""
    // Keyed on childUid, so switching child replaces the subscription. For a blank uid, a flow
    // holding one empty list is used and the repository is not queried.
    val notes by remember(childUid) {
        if (childUid.isBlank()) flowOf(emptyList())
        else repo.observeBoardNotes(familyId, childUid)
    }.collectAsState(initial = emptyList())

    // showAdd opens the add prompt, and info holds the outcome message of the last add.
    var showAdd by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }

    // Dziecko: pop-up, gdy przyjdzie nowy wpis (porównanie czasu).
    var lastSeen by remember(childUid) { mutableStateOf<Long?>(null) }
    var popup by remember { mutableStateOf<BoardNote?>(null) }
    // Runs on each new notes list. Example: the first list has notes at 100 and 200, so lastSeen
    // becomes 200 with no popup. A later list whose newest note is 250 shows that note and moves
    // lastSeen to 250. A list whose newest is 200 or less, as after a deletion, changes nothing.
    // Because lastSeen is keyed on childUid, switching boards starts over without a popup.
    LaunchedEffect(notes) {
        val newest = notes.maxByOrNull { it.createdAt }
        if (!isParent && newest != null) {
            val last = lastSeen
            if (last == null) {
                lastSeen = newest.createdAt // pierwszy odczyt — nie powiadamiaj starych
            } else if (newest.createdAt > last) {
                popup = newest
                lastSeen = newest.createdAt
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { BackButton(onBack) }) },
        floatingActionButton = {
            if (isParent && childUid.isNotBlank()) {
                // Shown only for a parent with a board resolved, so a note is never added without
                // a target child.
                ExtendedFloatingActionButton(
                    text = {},
                    icon = {},
                    onClick = { showAdd = true }
                )
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
            if (isParent) {
                if (children.isEmpty()) {
                    Text("Brak dzieci w rodzinie. Zaproś dziecko kodem, aby prowadzić jego tablicę.")
                } else {
                    Text("Tablica dziecka:", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One chip per child. Tapping a chip stores its uid in selectedChild. The
                        // chip matching the resolved childUid is marked selected, so the first
                        // child appears selected before any tap. A blank display name is replaced
                        // by the uid.
                        children.forEach { c ->
                            FilterChip(
                                selected = childUid == c.uid,
                                onClick = { selectedChild = c.uid },
                                label = {
                                    val label = c.displayName.takeIf { it.isNotBlank() } ?: c.uid
                                    if (c.color == 0L) {
                                        Text(label)
                                    } else {
                                        // Draws a colored dot before the name when a color is set.
                                        // A color value that parseColor returns null for is drawn
                                        // gray.
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Box(
                                                modifier = Modifier
                                                    .size(10.dp)
                                                    .clip(CircleShape)
                                                    .background(FamilyColors.parseColor(c.color) ?: Color.Gray)
                                            )
                                            Spacer(Modifier.width(6.dp))
                                            Text(label)
                                        }
                                    }
                                }
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            } else {
                Text("Wpisy od rodziców", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
            }

            // The empty-list message also appears while the first load is pending, because
            // collectAsState starts from an empty list.
            if (notes.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (isParent) "Brak wpisów. Dodaj pierwszy przyciskiem poniżej."
                        else "Nie masz jeszcze żadnych wpisów."
                    )
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying items by note id keeps each card's identity when notes are added or
                    // removed around it.
                    items(notes, key = { it.id }) { note ->
                        ElevatedCard(Modifier.padding(bottom = 8.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    note.text,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                Spacer(Modifier.height(6.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${note.authorName} · ${boardFmt.format(Date(note.createdAt))}")
                                    Spacer(Modifier.weight(1f))
                                    // Delete is offered only on notes whose authorUid matches the
                                    // current user.
                                    if (note.authorUid == repo.myUid) {
                                        IconButton(onClick = {
                                            scope.launch {
                                                // A failed delete is caught and leaves info
                                                // unchanged, whereas a failed add reports its error.
                                                runCatching { repo.deleteBoardNote(familyId, note.id) }
                                            }
                                        }) { Icon(Icons.Default.Delete, contentDescription = "Usuń") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The message stays visible until the next add replaces it.
            info?.let { Text(it, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall) }
        }
    }

    if (showAdd) {
        // Falls back to the word "dziecka" only when childUid matches no listed child. A blank
        // display name is used as it is.
        val childName = children.firstOrNull { it.uid == childUid }?.displayName ?: "dziecka"
        TextPrompt(
            "Wpis na tablicę $childName",
            "Treść (np. lista zakupów)",
            "Dodaj",
            onDismiss = { showAdd = false },
            onConfirm = { text ->
                showAdd = false
                scope.launch {
                    // The note goes to the childUid resolved in the composition that built this
                    // prompt. Success, or the exception message, is written into info and shown
                    // under the list.
                    runCatching { repo.addBoardNote(familyId, childUid, text) }
                        .onSuccess { info = "Dodano." }
                        .onFailure { info = "Błąd: ${it.message}" }
                }
            }
        )
    }

    // Dziecko: pop-up z ostatnio doszłym wpisem rodzica.
    popup?.let { note ->
        AlertDialog(
            onDismissRequest = { popup = null },
            confirmButton = { TextButton(onClick = { popup = null }) { } },
            title = { },
            text = { Text(note.text) }
        )
    }
}
