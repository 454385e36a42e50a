package com.fenritra.edziennik.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Przycisk powrotu w pasku górnym ekranów. */
@Composable
fun BackButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("\u2190 Wstecz") }
}
