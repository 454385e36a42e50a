/*
 * Lists a family's school tasks in a current tab and an archive tab, and below them the user's
 * private tasks, and hosts the dialogs that add, edit, restore and annotate tasks. Members, shared
 * tasks and private tasks arrive as three repository flows collected into Compose state; the
 * user's role, looked up in the members list, decides which tasks are listed and which buttons a
 * card offers. A card button either runs a repository call or action helper, or sets one of the
 * state fields editing, notesOf and restoring, whose non-null value keeps its dialog on screen
 * until the dialog clears it. Saving and restoring report into the info line, and due dates go
 * through one shared non-lenient formatter.
 */
package com.fenritra.edziennik.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.edziennik.data.family.FamilyMember
import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.FamilyRole
import com.fenritra.edziennik.data.family.Recurrence
import com.fenritra.edziennik.data.family.Reminders
import com.fenritra.edziennik.data.family.SchoolTask
import com.fenritra.edziennik.data.family.SchoolTaskStatus
import com.fenritra.edziennik.data.family.TasksDueAtComparator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Due dates are typed and shown in this form; shared at file level, so used on one thread only. */
private val taskFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("pl")).apply { isLenient = false }

/**
 * Surrounding whitespace is dropped; with leniency off an impossible day or hour fails instead of
 * rolling over, and any parse failure yields null.
 */
private fun parseDue(text: String): Long? = runCatching { taskFmt.parse(text.trim())?.time }.getOrNull()

/** Zadania rodziny (aktualne i archiwum), moje prywatne zadania i notatki pod zadaniem. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TasksScreen(familyId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // One repository per screen instance; NotesDialog is handed this same one.
    val repo = remember { FamilyRepository() }
    // Read on every recomposition and compared with task and member uids below.
    val myUid = repo.myUid
    // remember(familyId) keeps each flow across recompositions and makes a new one only for
    // another family; until the first emission the lists are empty.
    val members by remember(familyId) { repo.observeMembers(familyId) }.collectAsState(initial = emptyList())
    val tasks by remember(familyId) { repo.observeTasks(familyId) }.collectAsState(initial = emptyList())
    val privateTasks by remember(familyId) { repo.observeMyPrivateTasks(familyId) }.collectAsState(initial = emptyList())
    // False while members are still loading or when the user is not among them, so the screen then
    // behaves as it does for a child.
    val isParent = members.firstOrNull { it.uid == myUid }?.role == FamilyRole.RODZIC
    // The children a parent can assign a task to; a parent's new task starts with the first of
    // them.
    val children = members.filter { it.role == FamilyRole.DZIECKO }
    // A parent sees every child's tasks, a child only its own; accepted tasks go to the archive.
    val (archive, current) = (if (isParent) tasks else tasks.filter { it.childUid == myUid })
        .sortedWith(TasksDueAtComparator())
        .partition { SchoolTaskStatus.from(it.status) == SchoolTaskStatus.ZAAKCEPTOWANE }
    // 0 is the current tab and 1 the archive; TasksTabsContent receives the state object itself,
    // not only its value.
    val tab = remember { mutableStateOf(0) }
    // The task being added or edited, and whether it is a private one.
    var editing by remember { mutableStateOf<Pair<SchoolTask, Boolean>?>(null) }
    // The task whose notes are open and whether it is private, which decides where NotesDialog
    // reads and writes notes.
    var notesOf by remember { mutableStateOf<Pair<SchoolTask, Boolean>?>(null) }
    // The archived task waiting for a new due date in the restore prompt.
    var restoring by remember { mutableStateOf<SchoolTask?>(null) }
    // Message of the last save or restore; it stays until the next one replaces it.
    var info by remember { mutableStateOf<String?>(null) }

    // Declared inside TasksScreen, so each card reads isParent, myUid, scope and the dialog state
    // directly and opens a dialog by setting that state.
    @Composable
    fun TaskCard(t: SchoolTask) {
        val status = SchoolTaskStatus.from(t.status)
        ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(t.title, fontWeight = FontWeight.SemiBold)
                // Blank parts are left out, so a task with a subject but no child name shows only
                // the subject, without the separator.
                Text(listOf(t.subject, t.childName).filter { it.isNotBlank() }.joinToString(" • "), style = MaterialTheme.typography.labelSmall)
                t.dueAt?.let { Text("Termin: ${taskFmt.format(Date(it))}", style = MaterialTheme.typography.labelSmall) }
                Text("${t.points} pkt • ${status.label}", style = MaterialTheme.typography.labelSmall)
                // Reminders are stored as one string and parsed again on each composition; their
                // labels come from Reminders.label.
                val reminders = Reminders.parse(t.reminders)
                if (reminders.isNotEmpty()) Text("Przypomnienia: " + reminders.joinToString { Reminders.label(it) }, style = MaterialTheme.typography.labelSmall)
                // Only a recurrence other than NONE gets a line.
                Recurrence.from(t.recurrence).takeIf { it != Recurrence.NONE }?.let { Text(it.label, style = MaterialTheme.typography.labelSmall) }
                if (t.description.isNotBlank()) Text(t.description, style = MaterialTheme.typography.bodySmall)
                FlowRow {
                    // Buttons follow the status: a parent approves a task awaiting approval, the
                    // assigned child submits one still to do, and a parent accepts or rejects one
                    // awaiting checking.
                    if (isParent && status == SchoolTaskStatus.DO_ZATWIERDZENIA) TextButton(onClick = ApproveTaskAction(scope, repo, familyId, t)) { Text("Zatwierdź") }
                    if (t.childUid == myUid && status == SchoolTaskStatus.DO_ZROBIENIA) TextButton(onClick = SubmitTaskAction(scope, repo, familyId, t)) { Text("Zrobione") }
                    if (isParent && status == SchoolTaskStatus.DO_SPRAWDZENIA) {
                        TextButton(onClick = AcceptTaskAction(scope, repo, familyId, t)) { Text("Akceptuj") }
                        TextButton(onClick = RejectTaskAction(scope, repo, familyId, t)) { Text("Odrzuć") }
                    }
                    // Accepted tasks sit in the archive; restoring asks for a new due date first.
                    if (isParent && status == SchoolTaskStatus.ZAAKCEPTOWANE) TextButton(onClick = { restoring = t }) { Text("Przywróć") }
                    // A parent or the task's creator may edit or delete; an accepted task can be
                    // deleted or restored but not edited.
                    if (isParent || t.createdBy == myUid) {
                        if (status != SchoolTaskStatus.ZAAKCEPTOWANE) TextButton(onClick = { editing = t to false }) { Text("Edytuj") }
                        // Deletes at once, with no confirmation step.
                        TextButton(onClick = { scope.launch { repo.deleteTask(familyId, t.id) } }) { Text("Usuń") }
                    }
                    // Notes are offered on every card, whatever the user's role.
                    TextButton(onClick = { notesOf = t to false }) { Text("Notatki") }
                }
            }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Zadania rodzinne") }, navigationIcon = { BackButton(onBack) }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The archive size is passed to the tab content along with the tab state.
            PrimaryTabRow(selectedTabIndex = tab.value) { TasksTabsContent(tab, archive.size) }
            Spacer(Modifier.height(12.dp))
            if (tab.value == 1) {
                if (archive.isEmpty()) Text("Archiwum jest puste.")
                archive.forEach { TaskCard(it) }
            } else {
                if (current.isEmpty()) Text("Brak aktualnych zadań.")
                current.forEach { TaskCard(it) }
                Spacer(Modifier.height(8.dp))
                // A parent's new task starts assigned to the first child, or to an empty uid when
                // there are no children; a child's is assigned to the child; false marks it
                // shared.
                Button(onClick = { editing = SchoolTask(childUid = if (isParent) children.firstOrNull()?.uid.orEmpty() else myUid) to false },
                    modifier = Modifier.fillMaxWidth()) { Text("Dodaj zadanie") }
                Spacer(Modifier.height(16.dp))
                HorizontalDivider()
                Spacer(Modifier.height(16.dp))
                Text("Moje prywatne zadania", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                privateTasks.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticked when the private task has the accepted status;
                        // SetPrivateDoneAction handles the change.
                        Checkbox(checked = SchoolTaskStatus.from(t.status) == SchoolTaskStatus.ZAAKCEPTOWANE,
                            onCheckedChange = SetPrivateDoneAction(scope, repo, familyId, t))
                        Column(Modifier.weight(1f)) {
                            Text(t.title)
                            t.dueAt?.let { Text(taskFmt.format(Date(it)), style = MaterialTheme.typography.labelSmall) }
                        }
                        TextButton(onClick = { notesOf = t to true }) { Text("Notatki") }
                        // Private tasks are deleted directly, with no role check.
                        TextButton(onClick = { scope.launch { repo.deletePrivateTask(familyId, t.id) } }) { Text("Usuń") }
                    }
                }
                // A private task starts blank, and true sends its save to savePrivateTask.
                OutlinedButton(onClick = { editing = SchoolTask() to true }, modifier = Modifier.fillMaxWidth()) { Text("Dodaj prywatne zadanie") }
            }
            // Placed below both tabs, so the message shows whichever tab is open.
            info?.let { Spacer(Modifier.height(12.dp)); Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // A child gets an empty child list, so the dialog keeps the childUid the task already has.
    editing?.let { (task, priv) ->
        TaskDialog(task, priv, if (isParent) children else emptyList(), onDismiss = { editing = null }) { edited ->
            editing = null
            // For a shared task, childName is refreshed from the members list by childUid and kept
            // as it was if that uid is not a member; an existing ownerUid is kept, otherwise a
            // parent becomes the owner and a child leaves it blank; byChild tells the repository
            // who saved it.
            scope.launch {
                // A child's new task waits for a parent's approval.
                val saved = if (priv) repo.savePrivateTask(familyId, edited)
                else repo.saveTask(familyId, edited.copy(
                    childName = members.firstOrNull { it.uid == edited.childUid }?.displayName ?: edited.childName,
                    ownerUid = edited.ownerUid.ifBlank { if (isParent) myUid else "" },
                ), byChild = !isParent)
                // Success and failure both replace the info line.
                info = if (saved.isSuccess) "Zapisano zadanie." else "Błąd: ${saved.exceptionOrNull()?.message}"
            }
        }
    }
    // The typed text goes through parseDue before any repository call.
    restoring?.let { t ->
        TextPrompt("Przywróć: ${t.title}", "Nowy termin (dd.MM.yyyy HH:mm)", "Przywróć", onDismiss = { restoring = null }) { text ->
            restoring = null
            val due = parseDue(text)
            // A bad date never reaches the repository; the typed text is echoed in the message.
            if (due == null) info = "Nieprawidłowa data: $text"
            else scope.launch { repo.restoreTask(familyId, t.id, due).onFailure { info = "Błąd: ${it.message}" } }
        }
    }
    // Stays open until dismissed, showing the notes of the shared or private task chosen.
    notesOf?.let { (t, priv) -> NotesDialog(familyId, t, priv, repo, onDismiss = { notesOf = null }) }
}

/** Dodawanie i edycja zadania; [children] are offered only to a parent, and a private task has no child, points or recurrence. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TaskDialog(task: SchoolTask, priv: Boolean, children: List<FamilyMember>, onDismiss: () -> Unit, onSave: (SchoolTask) -> Unit) {
    // The fields start from the task passed in; remember has no key, so they are read once each
    // time the dialog enters composition.
    var subject by remember { mutableStateOf(task.subject) }
    var title by remember { mutableStateOf(task.title) }
    var description by remember { mutableStateOf(task.description) }
    // A task with no due date starts with an empty field.
    var due by remember { mutableStateOf(task.dueAt?.let { taskFmt.format(Date(it)) } ?: "") }
    var childUid by remember { mutableStateOf(task.childUid) }
    var points by remember { mutableStateOf(task.points.toString()) }
    var reminders by remember { mutableStateOf(Reminders.parse(task.reminders)) }
    var recurrence by remember { mutableStateOf(Recurrence.from(task.recurrence)) }
    // An empty field is allowed and saves as no due date; anything else must parse, or Zapisz
    // stays disabled.
    val dueOk = due.isBlank() || parseDue(due) != null
    // Zapisz copies the given task, so its id, status and other unedited fields survive; an empty
    // points field saves as 0.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = title.isNotBlank() && dueOk, onClick = {
                onSave(task.copy(
                    subject = subject, title = title, description = description,
                    dueAt = if (due.isBlank()) null else parseDue(due),
                    childUid = childUid,
                    points = points.toLongOrNull() ?: 0L,
                    reminders = Reminders.serialize(reminders), recurrence = recurrence.name,
                ))
            }) { Text("Zapisz") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text(if (task.id.isBlank()) "Nowe zadanie" else "Edycja zadania") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Subject, child, points and recurrence are shown only for shared tasks.
                if (!priv) OutlinedTextField(subject, { subject = it }, label = { Text("Przedmiot") }, singleLine = true)
                OutlinedTextField(title, { title = it }, label = { Text("Tytuł") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text("Opis") })
                OutlinedTextField(due, { due = it }, label = { Text("Termin (dd.MM.yyyy HH:mm)") }, singleLine = true, isError = !dueOk)
                if (!priv) {
                    // A child receives no children, so neither the label nor any chip appears and
                    // the preset childUid is saved unchanged.
                    if (children.isNotEmpty()) Text("Dziecko:", style = MaterialTheme.typography.bodySmall)
                    FlowRow { children.forEach { c -> FilterChip(selected = childUid == c.uid, onClick = { childUid = c.uid }, label = { Text(c.displayName) }) } }
                    // Typing keeps digits only and at most four of them, so "12a345" becomes
                    // "1234".
                    OutlinedTextField(points, { v -> points = v.filter { it.isDigit() }.take(4) }, label = { Text("Punkty") }, singleLine = true)
                }
                Text("Przypomnienia:", style = MaterialTheme.typography.bodySmall)
                FlowRow {
                    // Each preset pairs a reminder offset with its label; a tap adds the offset
                    // when absent and removes it otherwise, so no offset is held twice.
                    Reminders.PRESETS.forEach { (off, label) ->
                        FilterChip(selected = off in reminders, onClick = { reminders = if (off in reminders) reminders - off else reminders + off }, label = { Text(label) })
                    }
                }
                if (!priv) {
                    Text("Powtarzanie:", style = MaterialTheme.typography.bodySmall)
                    // Exactly one recurrence is selected at a time; a private task saves back the
                    // value it was opened with.
                    FlowRow { Recurrence.entries.forEach { r -> FilterChip(selected = recurrence == r, onClick = { recurrence = r }, label = { Text(r.label) }) } }
                }
            }
        }
    )
}

/** Notatki pod zadaniem, od najstarszej; autor może usunąć swoją. */
@Composable
private fun NotesDialog(familyId: String, task: SchoolTask, priv: Boolean, repo: FamilyRepository, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember(task.id) keeps one notes flow per task; priv tells the repository whether these are
    // a private task's notes.
    val notes by remember(task.id) { repo.observeNotes(familyId, task.id, priv) }.collectAsState(initial = emptyList())
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Zamknij") } },
        title = { Text("Notatki: ${task.title}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Shown while the list is empty, which includes the moment before the first
                // emission.
                if (notes.isEmpty()) Text("Brak notatek.", style = MaterialTheme.typography.bodySmall)
                notes.forEach { n ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(n.text)
                            // Uses the same shared formatter as due dates, so note times show to
                            // the minute.
                            Text("${n.authorName} · ${taskFmt.format(Date(n.createdAt))}", style = MaterialTheme.typography.labelSmall)
                        }
                        // Only the note's author gets a delete button.
                        if (n.authorUid == repo.myUid) TextButton(onClick = { scope.launch { repo.deleteNote(familyId, task.id, priv, n.id) } }) { Text("Usuń") }
                    }
                }
                OutlinedTextField(text, { text = it }, label = { Text("Nowa notatka") })
                // The field is cleared at once, before addNote runs.
                TextButton(enabled = text.isNotBlank(), onClick = {
                    val note = text
                    text = ""
                    scope.launch { repo.addNote(familyId, task.id, priv, note) }
                }) { Text("Dodaj notatkę") }
            }
        }
    )
}
