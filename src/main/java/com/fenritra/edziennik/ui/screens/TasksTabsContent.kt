/*
 * Draws two tabs, current and archive, that share one integer selection state holding 0 or 1.
 */
package com.fenritra.edziennik.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TasksTabsContent(
    selectedTabState: MutableState<Int>,
    myArchivedCount: Int
) {
    // Writing the index into the shared MutableState recomposes its readers, so both tabs update
    // their selected flag together.
    Tab(
        selected = selectedTabState.value == 0,
        onClick = { selectedTabState.value = 0 },
        text = { Text("Aktualne") }
    )
    // With myArchivedCount = 3 the label reads "Archiwum (3)"; the count is only shown.
    Tab(
        selected = selectedTabState.value == 1,
        onClick = { selectedTabState.value = 1 },
        text = { Text("Archiwum ($myArchivedCount)") }
    )
}
