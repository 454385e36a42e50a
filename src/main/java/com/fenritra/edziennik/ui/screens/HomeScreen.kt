/*
 * Shows a Google sign-in screen and, once signed in, the user's families with buttons to create a
 * family, join one by code, or sign out. The Google result comes back through an activity-result
 * launcher, which hands the ID token to AuthManager and stores the returned user in local state.
 * That user state drives everything else: it picks the families flow, and it chooses between the
 * login view and the family list. The create and join dialogs are shared TextPrompt instances that
 * call FamilyRepository in a coroutine, and any failure lands in the single error state shown
 * under the content.
 */
package com.fenritra.edziennik.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.edziennik.data.auth.AuthManager
import com.fenritra.edziennik.data.family.Family
import com.fenritra.edziennik.data.family.FamilyRepository
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Ekran startowy: logowanie Googlem + lista rodzin użytkownika.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onOpenFamily: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // AuthManager and FamilyRepository are remembered, so each is built once per composition of
    // this screen rather than on every recomposition.
    val authManager = remember { AuthManager(context) }
    val repo = remember { FamilyRepository() }
    // Seeded from the current user, so an already signed-in user skips the login view on first
    // composition.
    val user = remember { mutableStateOf(authManager.currentUser) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val showCreate = remember { mutableStateOf(false) }
    val showJoin = remember { mutableStateOf(false) }

    // Lista rodzin użytkownika, odtwarzana przy zmianie zalogowanego użytkownika.
    val familiesFlow = remember(user.value?.uid) {
        if (user.value != null) repo.observeMyFamilies() else flowOf(emptyList<Family>())
    }
    // Starts as an empty list, so the "no families" hint can flash until the first emission
    // arrives.
    val families = familiesFlow.collectAsState(initial = emptyList()).value

    // Runs when the Google sign-in activity returns, whether the user finished, cancelled or hit
    // an error.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        busy.value = false
        val task = GoogleSignIn.getSignedInAccountFromIntent(res.data)
        try {
            val account = task.getResult(ApiException::class.java)
            val idToken = account.idToken
            // Covers a null or blank token, for example when the account comes back without an ID
            // token; this case is reported as an error instead of being sent on.
            if (idToken.isNullOrBlank()) {
                error.value = "Brak tokenu Google. Sprawdź Web client ID (firebase.xml) i SHA-1 w Firebase."
            } else {
                busy.value = true
                // The callback gets a Result: on success it stores the user, which switches the
                // view and re-keys the families flow, and it also clears any old error.
                authManager.signInWithGoogleIdToken(idToken) { r ->
                    busy.value = false
                    r.onSuccess { user.value = it; error.value = null }
                        .onFailure { error.value = it.message }
                }
            }
        } catch (e: ApiException) {
            // getResult throws ApiException for cancelled or failed sign-ins; the status code is
            // the only detail shown.
            error.value = "Logowanie przerwane lub błąd (kod ${e.statusCode})."
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Rodzinny dziennik zadań") }) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Whether a user is present decides the whole body, either the login prompt or the
            // signed-in view.
            if (user.value == null) {
                Text("Rodzinny dziennik zadań", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Rodzice przydzielają zadania, dzieci je odhaczają, a rodzic potwierdza wykonanie. " +
                        "Zaloguj się, aby zacząć.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = {
                        error.value = null; busy.value = true
                        runCatching { launcher.launch(authManager.googleSignInClient().signInIntent) }
                            .onFailure { busy.value = false; error.value = it.message }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (busy.value) "Logowanie…" else "Zaloguj przez Google") }
            } else {
                Text("Zalogowano jako", style = MaterialTheme.typography.labelLarge)
                Text(user.value?.displayName ?: "—", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(user.value?.email ?: "", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(20.dp))
                HorizontalDivider()
                Spacer(Modifier.height(16.dp))
                Text("Moje rodziny", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                if (families.isEmpty()) {
                    Text(
                        "Nie należysz jeszcze do żadnej rodziny. Utwórz własną (jako rodzic) albo dołącz kodem od rodzica.",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // Each row passes only the family id up to the caller, which handles
                    // navigation.
                    families.forEach { f -> FamilyRow(f, onClick = { onOpenFamily(f.id) }) }
                }
                Spacer(Modifier.height(16.dp))
                Button(onClick = { showCreate.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Utwórz nową rodzinę")
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { showJoin.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Dołącz kodem od rodzica")
                }
                Spacer(Modifier.height(24.dp))
                HorizontalDivider()
                Spacer(Modifier.height(16.dp))
                // Setting the user to null changes the uid key above, so the families flow falls
                // back to the empty list.
                OutlinedButton(onClick = { authManager.signOut(); user.value = null }, modifier = Modifier.fillMaxWidth()) {
                    Text("Wyloguj")
                }
            }
            // A single error slot shared by sign-in, create and join; each new failure replaces
            // the previous message.
            if (error.value != null) {
                Spacer(Modifier.height(16.dp))
                Text("Błąd: ${error.value}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The dialogs sit outside the Scaffold, so they overlay the whole screen; each dialog closes
    // itself before the repository call starts.
    if (showCreate.value) {
        TextPrompt(
            title = "Nowa rodzina",
            label = "Nazwa (np. Rodzina Kowalskich)",
            confirm = "Utwórz",
            onDismiss = { showCreate.value = false },
            onConfirm = { name ->
                showCreate.value = false
                scope.launch {
                    // getOrThrow turns a failed Result into an exception so that runCatching can
                    // report it; success sets no state here.
                    runCatching { repo.createFamily(name).getOrThrow() }
                        .onFailure { error.value = it.message }
                }
            }
        )
    }
    if (showJoin.value) {
        TextPrompt(
            title = "Dołącz do rodziny",
            label = "Kod od rodzica",
            confirm = "Dołącz",
            onDismiss = { showJoin.value = false },
            onConfirm = { code ->
                showJoin.value = false
                scope.launch {
                    // Same pattern as creation: the trimmed code is passed on, and only a failure
                    // is surfaced.
                    runCatching { repo.joinByCode(code).getOrThrow() }
                        .onFailure { error.value = it.message }
                }
            }
        )
    }
}

@Composable
private fun FamilyRow(family: Family, onClick: () -> Unit) {
    // Both the whole card and the "Otwórz" button call the same onClick.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text column take the leftover width, which keeps the button at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(family.name, fontWeight = FontWeight.SemiBold)
                Text("Twoja rola: ${family.myRole.label}", style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = onClick) { Text("Otwórz") }
        }
    }
}

/** Prosty dialog z jednym polem tekstowym (nazwa rodziny / kod dołączenia). */
@Composable
fun TextPrompt(title: String, label: String, confirm: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The field state lives only while the dialog is in composition, so hiding and reopening the
    // dialog starts it empty again.
    val value = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = value.value.isNotBlank(), onClick = { onConfirm(value.value.trim()) }) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(value.value, { value.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    )
}
