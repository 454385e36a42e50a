/*
 * Renders one family's hub screen: navigation buttons, the shareable invite code, the member list
 * with SMS and edit actions, the user's own phone field and, for parents, family deletion. The
 * family document is loaded once per familyId, while members come from a flow collected for as
 * long as the screen is shown. Both feed the derived isParent flag, which gates editing and
 * deletion. Every write runs in the composition's coroutine scope and reports its outcome through
 * the single info message, which any later result overwrites.
 */
package com.fenritra.edziennik.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenritra.edziennik.data.family.Family
import com.fenritra.edziennik.data.family.FamilyMember
import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.FamilyRole
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun FamilyScreen(
    familyId: String,
    onBack: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenBoard: () -> Unit,
    onOpenToday: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that one repository instance serves the whole composition instead of a new one
    // on every recomposition.
    val repo = remember { FamilyRepository() }
    val myUid = repo.myUid
    var family by remember(familyId) { mutableStateOf<Family?>(null) }
    // The family is fetched once per familyId and never refreshed here, so the title and invite
    // code shown stay as first loaded while the screen is open.
    LaunchedEffect(familyId) { family = repo.getFamily(familyId) }
    // Remembering the flow keyed on familyId keeps collectAsState on the same subscription across
    // recompositions. Because it starts from an empty list, the member count reads 0 and no rows
    // appear until the first emission.
    val members by remember(familyId) { repo.observeMembers(familyId) }.collectAsState(initial = emptyList())
    // Either condition is enough: being the family's owner, or having the RODZIC role in the
    // member list. It is recomputed on every recomposition, so it follows role changes as members
    // re-emit.
    val isParent = family?.ownerUid == myUid || members.firstOrNull { it.uid == myUid }?.role == FamilyRole.RODZIC
    var memberToEdit by remember { mutableStateOf<FamilyMember?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { TopAppBar(title = { Text(family?.name ?: "") }, navigationIcon = { TextButton(onClick = onBack) { Text("\u2190 Wstecz") } }) }) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Button(onClick = onOpenToday, modifier = Modifier.fillMaxWidth()) { Text("Dzis na rodzinie") }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onOpenTasks, modifier = Modifier.fillMaxWidth()) { Text("Zadania rodzinne") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onOpenChat, modifier = Modifier.fillMaxWidth()) { Text("Czat rodzinny") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onOpenBoard, modifier = Modifier.fillMaxWidth()) { Text("Tablica ogłoszeń") }
            Spacer(Modifier.height(20.dp))
            Text("Kod zaproszenia", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Podaj ten kod dziecku, aby dołączyło do rodziny.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The dashes fill the slot until the family has loaded. The share button's
                    // early return makes it do nothing while no code is available.
                    Text(family?.inviteCode ?: "------", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                    Button(onClick = {
                        val code = family?.inviteCode ?: return@Button
                        val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "Dołącz do mojej rodziny w e-Dzienniku! Kod zaproszenia: $code") }
                        context.startActivity(Intent.createChooser(send, "Udostępnij kod"))
                    }) { Text("Wyślij") }
                }
            }
            Spacer(Modifier.height(20.dp))
            HorizontalDivider(); Spacer(Modifier.height(16.dp))
            Text("Członkowie (${members.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            members.forEach { m ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The avatar prefix and its trailing space appear only for a non-blank
                        // avatar. For example, avatar "🦊" on the user's own row gives "🦊 <name>
                        // (Ty)".
                        Text((if (m.avatar.isNotBlank()) "${m.avatar} " else "") + m.displayName + (if (m.uid == myUid) " (Ty)" else ""), fontWeight = FontWeight.SemiBold)
                        Text("${m.role.label} • ${m.points} pkt", style = MaterialTheme.typography.labelSmall)
                        if (m.phone.isNotBlank()) Text("tel: ${m.phone}", style = MaterialTheme.typography.labelSmall)
                    }
                    // SMS is offered only for other members who have a number. If no app handles
                    // the smsto: intent, startActivity throws, and the catch turns that into a
                    // message instead of a crash.
                    if (m.uid != myUid && m.phone.isNotBlank()) {
                        TextButton(onClick = {
                            val sms = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("smsto:${m.phone}"); putExtra("sms_body", "") }
                            try { context.startActivity(sms) } catch (e: Throwable) { info = "Nie udało się otworzyć aplikacji SMS." }
                        }) { Text("Wyślij SMS") }
                    }
                    // Editing is limited to parents and never applies to the user's own row.
                    if (isParent && m.uid != myUid) { TextButton(onClick = { memberToEdit = m }) { Text("Edytuj") } }
                }
                HorizontalDivider()
            }
            Spacer(Modifier.height(16.dp))

            // Numer telefonu do wysyłki SMS (każdy uzupełnia swój)
            val ownMember = members.firstOrNull { it.uid == myUid }
            // A null value means "not loaded yet", which keeps it distinct from an empty string
            // the user typed after clearing the field.
            val phone = remember(myUid) { mutableStateOf<String?>(null) }
            var phoneSaving by remember { mutableStateOf(false) }

            // wczytaj zapisany numer własny, jeśli pole jest jeszcze puste
            LaunchedEffect(ownMember?.uid) {
                val own = ownMember ?: return@LaunchedEffect
                if (phone.value == null) phone.value = own.phone
            }

            Text("Mój numer telefonu", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Podaj numer, aby inni mogli wysłać Ci SMS. Numer widzą tylko członkowie rodziny.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // Only digits, '+' and spaces survive, capped at 18 characters. For example, "+48
            // (600)-1" becomes "+48 6001".
            OutlinedTextField(value = phone.value ?: "", onValueChange = { v -> phone.value = v.filter { c -> c.isDigit() || c=='+' || c==' ' }.take(18) }, modifier = Modifier.fillMaxWidth(), label = { Text("Numer telefonu") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
            // The button is disabled until the user's own member row exists and while a save is
            // running, which prevents overlapping writes.
            Button(onClick = {
                phoneSaving = true
                scope.launch {
                    try {
                        // This writes straight to the user's member document under the family.
                        // update changes only the phone field, and a never-loaded null is sent as
                        // an empty string.
                        val ref = repo.db.collection("families").document(familyId).collection("members").document(repo.myUid)
                        ref.update(mapOf("phone" to (phone.value ?: ""))).await()
                        info = "Zapisano numer."
                    } catch (e: Throwable) {
                        info = e.localizedMessage ?: "Błąd zapisu."
                    } finally { phoneSaving = false }
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = !phoneSaving && ownMember != null) {
                Text(if (phoneSaving) "Zapisywanie..." else "Zapisz numer")
            }
            Spacer(Modifier.height(20.dp))
            if (isParent) { OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { Text("Usuń rodzinę") } }
            info?.let { Spacer(Modifier.height(12.dp)); Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // The dialog is drawn outside the Scaffold and shows while memberToEdit is non-null. It uses
    // the member captured when Edit was tapped, so the selected radio button and role-dependent
    // sections reflect that snapshot, not later list updates.
    memberToEdit?.let { m ->
        AlertDialog(
            onDismissRequest = { memberToEdit = null },
            confirmButton = { TextButton(onClick = { memberToEdit = null }) { Text("Zamknij") } },
            title = { Text(m.displayName) },
            text = {
                Column {
                    Text("Rola:", style = MaterialTheme.typography.bodySmall)
                    // Tapping a radio button saves straight away and closes the dialog. A failure
                    // shows a generic permissions message and leaves the dialog open.
                    FamilyRole.values().forEach { role -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = m.role == role, onClick = { scope.launch { try { repo.setRole(familyId, m.uid, role).getOrThrow(); info = "Zmieniono rolę."; memberToEdit = null } catch (e: Throwable) { info = "Brak uprawnień." } } }); Text(role.label) } }
                    Spacer(Modifier.height(8.dp))
                    // Numer telefonu członka
                    val mPhone = remember(m.uid) { mutableStateOf(m.phone) }
                    Text("Numer telefonu (do SMS):", style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(value = mPhone.value, onValueChange = { v -> mPhone.value = v.filter { c -> c.isDigit() || c=='+' || c==' ' }.take(18) }, modifier = Modifier.fillMaxWidth(), label = { Text("Numer telefonu") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
                    // The edited number is written as typed after filtering. On success the dialog
                    // closes; any failure shows the same permissions text.
                    TextButton(onClick = { scope.launch { try { repo.db.collection("families").document(familyId).collection("members").document(m.uid).update(mapOf("phone" to mPhone.value)).await(); info = "Zapisano numer."; memberToEdit = null } catch (e: Throwable) { info = "Brak uprawnień." } } }) { Text("Zapisz numer") }
                    // Avatar and reward settings are shown only when the snapshot's role is
                    // DZIECKO.
                    if (m.role == FamilyRole.DZIECKO) {
                        Spacer(Modifier.height(12.dp))
                        Text("Awatar dziecka:", style = MaterialTheme.typography.bodySmall)
                        val avatar = remember(m.uid) { mutableStateOf(m.avatar) }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            // Tapping a chip only changes local state; nothing is stored until the
                            // avatar save button below is used.
                            listOf("🦊","🐼","🐰","🦁","🐸","🐵","🦄","⭐").forEach { e ->
                                FilterChip(selected = avatar.value == e, onClick = { avatar.value = e }, label = { Text(e, style = MaterialTheme.typography.labelSmall) })
                            }
                        }
                        // The member's existing color is passed through unchanged, so only the
                        // avatar changes. Unlike the role, phone and remove actions, this save
                        // leaves the dialog open.
                        TextButton(onClick = { scope.launch { try { repo.setMemberProfile(familyId, m.uid, avatar.value, m.color).getOrThrow(); info = "Zapisano awatar." } catch (e: Throwable) { info = "Brak uprawnień." } } }) { Text("Zapisz awatar") }
                        Spacer(Modifier.height(8.dp))
                        Text("Nagroda za punkty:", style = MaterialTheme.typography.bodySmall)
                        val rName = remember(m.uid) { mutableStateOf(m.rewardName) }
                        // A threshold of 0 or below is shown as an empty field, not as "0".
                        val rThr = remember(m.uid) { mutableStateOf(if (m.rewardThreshold > 0) m.rewardThreshold.toString() else "") }
                        OutlinedTextField(value = rName.value, onValueChange = { rName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nazwa nagrody") }, singleLine = true)
                        // Digits only and at most five characters, so any entered threshold lies
                        // between 0 and 99999.
                        OutlinedTextField(value = rThr.value, onValueChange = { rThr.value = it.filter { c -> c.isDigit() }.take(5) }, modifier = Modifier.fillMaxWidth(), label = { Text("Próg punktów") }, singleLine = true)
                        // An empty threshold fails toLongOrNull and is stored as 0; for example ""
                        // gives 0 and "250" gives 250. The dialog stays open after saving.
                        TextButton(onClick = { scope.launch { try { repo.setReward(familyId, m.uid, rName.value, rThr.value.toLongOrNull() ?: 0).getOrThrow() ; info = "Zapisano nagrodę." } catch (e: Throwable) { info = "Brak uprawnień." } } }) { Text("Zapisz nagrodę") }
                    }
                    Spacer(Modifier.height(8.dp))
                    // On success the dialog closes, and the member list updates through the
                    // observed flow.
                    TextButton(onClick = { scope.launch { try { repo.removeMember(familyId, m.uid).getOrThrow(); info = "Usunięto członka."; memberToEdit = null } catch (e: Throwable) { info = "Brak uprawnień." } } }) { Text("Usuń z rodziny") }
                }
            },
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; scope.launch { try { repo.deleteFamily(familyId).getOrThrow(); info = "Usunięto rodzinę."; onBack() } catch (e: Throwable) { info = "Brak uprawnień." } } }) { Text("Usuń") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Anuluj") } },
            title = { Text("Usunąć rodzinę?") }, text = { Text("Cała grupa i wszystkie dane rodzinne zostaną usunięte.") },
        )
    }
}
