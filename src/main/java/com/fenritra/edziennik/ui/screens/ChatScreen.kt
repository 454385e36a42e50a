/*
 * Shows a family's chat as a live list, a field for writing a message, and for each message a card
 * with a delete button for its author and emoji reactions. The message list and each card's
 * reactions come from FamilyRepository flows collected as Compose state, so the screen redraws
 * whenever the repository emits. One repository instance and the screen's coroutine scope are
 * passed down to every card, and all writes (send, delete, react) are launched in that scope.
 * Reactions are looked up by user id, one emoji per user, which lets a card both count them and
 * mark the current user's choice.
 */
package com.fenritra.edziennik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.fenritra.edziennik.data.family.FamilyMessage
import com.fenritra.edziennik.data.family.FamilyRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared at file level, so all formatting must stay on one thread. */
private val chatFmt = SimpleDateFormat("dd.MM HH:mm", Locale("pl"))

/**
 * The order here is the order of the reaction chips under each message.
 */
private val chatEmojis = listOf("👍", "❤️", "😂", "😮", "😢")

/** Czat rodzinny: wiadomości od najstarszej, usuwanie własnych i reakcje emoji. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(familyId: String, onBack: () -> Unit) {
    // The scope is tied to this screen's composition, so writes still running are cancelled when
    // the screen is left.
    val scope = rememberCoroutineScope()
    val repo = remember { FamilyRepository() }
    // remember(familyId) keeps one flow across recompositions and replaces it only for another
    // family; until the first emission the list is empty and the placeholder shows.
    val messages by remember(familyId) { repo.observeMessages(familyId) }.collectAsState(initial = emptyList())
    var text by remember { mutableStateOf("") }
    var info by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { TopAppBar(title = { Text("Czat rodzinny") }, navigationIcon = { BackButton(onBack) }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
            LazyColumn(Modifier.weight(1f)) {
                if (messages.isEmpty()) item { Text("Brak wiadomości. Napisz pierwszą!") }
                // Keying by id keeps each card's remembered reactions flow with its own message as
                // messages are added or removed.
                items(messages, key = { it.id }) { m -> MessageCard(familyId, m, repo, scope) }
            }
            // A failure message stays until a later failure replaces it.
            info?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Wiadomość") })
                // The field is cleared at once; a failed send shows in the info line.
                Button(enabled = text.isNotBlank(), onClick = {
                    val msg = text
                    text = ""
                    scope.launch { repo.sendMessage(familyId, msg).onFailure { info = "Błąd: ${it.message}" } }
                }) { Text("Wyślij") }
            }
        }
    }
}

@Composable
private fun MessageCard(familyId: String, m: FamilyMessage, repo: FamilyRepository, scope: CoroutineScope) {
    // One reactions flow per message id, starting as an empty map.
    val reactions by remember(m.id) { repo.observeReactions(familyId, m.id) }.collectAsState(initial = emptyMap())
    // Null when the current user has not reacted to this message.
    val mine = reactions[repo.myUid]
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${m.authorName} · ${chatFmt.format(Date(m.createdAt))}", Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                // Only the message's author sees the delete button.
                if (m.authorUid == repo.myUid) {
                    IconButton(onClick = { scope.launch { repo.deleteMessage(familyId, m.id) } }) {
                        Icon(Icons.Default.Delete, contentDescription = "Usuń wiadomość")
                    }
                }
            }
            Text(m.text)
            // Blank values are ignored, so reactions 👍, 👍, ❤️ and an empty one show as "👍 2  ❤️
            // 1".
            val counts = reactions.values.filter { it.isNotBlank() }.groupingBy { it }.eachCount()
            if (counts.isNotEmpty()) Text(counts.entries.joinToString("  ") { "${it.key} ${it.value}" })
            // Tapping my current emoji removes it, another one replaces it: one reaction each.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The user's current emoji is passed along, so toggleReaction can tell a removal
                // from a replacement.
                chatEmojis.forEach { e ->
                    FilterChip(selected = mine == e, onClick = { scope.launch { repo.toggleReaction(familyId, m.id, e, mine) } },
                        label = { Text(e) })
                }
            }
        }
    }
}
