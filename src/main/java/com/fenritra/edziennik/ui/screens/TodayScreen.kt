/*
 * Builds a Compose reminder screen for one family. TodayScreen collects the family's task and
 * member flows from FamilyRepository and uses the current user's role to choose what to show:
 * every child member for a parent, or the user's own block otherwise. It hands each shown member's
 * tasks to ChildBlock, which splits them into overdue, due-within-a-week and accepted counts and
 * draws reward progress. TaskLine formats each listed task with one shared date formatter. Both
 * flows start empty, so the first frames show only the details button until members arrive.
 */
package com.fenritra.edziennik.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.edziennik.data.family.FamilyMember
import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.FamilyRole
import com.fenritra.edziennik.data.family.SchoolTask
import com.fenritra.edziennik.data.family.SchoolTaskStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * At-a-glance reminders:
 *  - Parent: for each linked child → points, reward progress, overdue + upcoming tasks.
 *  - Child: their own points/reward + upcoming/overdue tasks.
 */
@Composable
fun TodayScreen(familyId: String, onBack: () -> Unit, onOpenTasks: () -> Unit) {
    // The repository is created once and kept across recompositions, so its flows are not
    // recreated on every redraw.
    val repo = remember { FamilyRepository() }
    val myUid = repo.myUid
    // The flow is keyed on familyId, so it is re-obtained only when the family changes, not on
    // each recomposition.
    val tasks by remember(familyId) { repo.observeTasks(familyId) }.collectAsState(initial = emptyList())
    val members by remember(familyId) { repo.observeMembers(familyId) }.collectAsState(initial = emptyList())
    // This stays null until the member list contains the current uid. Until then isParent is false
    // and no ChildBlock is drawn.
    val me = members.firstOrNull { it.uid == myUid }
    val isParent = me?.role == FamilyRole.RODZIC
    // Every member with the DZIECKO role is included, in the order the members flow delivers them.
    val children = members.filter { it.role == FamilyRole.DZIECKO }

    Scaffold(
        topBar = { TopAppBar(title = { Text("🌅 Dziś / Do zrobienia") }, navigationIcon = { BackButton(onBack) }) }
    ) { paddings ->
        Column(
            modifier = Modifier.padding(paddings).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            if (isParent) {
                if (children.isEmpty()) {
                    Text("Zaproś dziecko kodem, aby zobaczyć jego zadania i postępy.")
                } else {
                    // Each child's block receives only the tasks whose childUid matches that
                    // child.
                    children.forEach { child ->
                        ChildBlock(child, tasks.filter { it.childUid == child.uid })
                        Spacer(Modifier.height(16.dp))
                    }
                }
            } else if (me != null) {
                // Any member whose role is not RODZIC takes this path and sees only tasks assigned
                // to their own uid.
                ChildBlock(me, tasks.filter { it.childUid == myUid })
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onOpenTasks, modifier = Modifier.fillMaxWidth()) { Text("Szczegóły zadań") }
        }
    }
}

@Composable
private fun ChildBlock(child: FamilyMember, childTasks: List<SchoolTask>) {
    // The time is read only when this block composes, so tasks move between overdue and upcoming
    // only on recomposition, not on a timer.
    val now = System.currentTimeMillis()
    // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the Long literal makes the final multiplication
    // Long.
    val weekAhead = now + 7 * 24 * 60 * 60 * 1000L
    // Tasks that are accepted or awaiting approval drop out. Every other status that
    // SchoolTaskStatus.from returns counts as active.
    val active = childTasks.filter {
        SchoolTaskStatus.from(it.status) != SchoolTaskStatus.ZAAKCEPTOWANE &&
            SchoolTaskStatus.from(it.status) != SchoolTaskStatus.DO_ZATWIERDZENIA
    }
    // A missing dueAt becomes Long.MAX_VALUE here and 0L below, so an undated task is in neither
    // list. A task due exactly at now falls in the inclusive upcoming range, not overdue.
    val overdue = active.filter { (it.dueAt ?: Long.MAX_VALUE) < now }.sortedBy { it.dueAt }
    // For example, a task due now + 3 days is upcoming, while one due now + 8 days appears in
    // neither list.
    val upcoming = active.filter { (it.dueAt ?: 0L) in now..weekAhead }.sortedBy { it.dueAt }
    // The accepted count covers all of the child's tasks, not just the active ones.
    val done = childTasks.count { SchoolTaskStatus.from(it.status) == SchoolTaskStatus.ZAAKCEPTOWANE }

    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (child.avatar.isNotBlank()) {
                    Text(child.avatar, style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.width(10.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(child.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("${child.points} pkt", style = MaterialTheme.typography.labelMedium)
                }
            }
            // Reward progress.
            if (child.rewardThreshold > 0 && child.rewardName.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                // The threshold > 0 guard above prevents division by zero. For example, 30 of 50
                // points gives 0.6, while 70 points clamps to 1 and marks the reward reached.
                val progress = (child.points.toFloat() / child.rewardThreshold).coerceIn(0f, 1f)
                val reached = child.points >= child.rewardThreshold
                Text(
                    if (reached) "🎉 Nagroda zdobyta: ${child.rewardName}!"
                    else "Nagroda: ${child.rewardName} — ${child.points}/${child.rewardThreshold} pkt",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = if (reached) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(Modifier.height(4.dp))
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            }

            Spacer(Modifier.height(12.dp))
            Text(
                "Zaakceptowane: $done • Zaległe: ${overdue.size} • Nadchodzące: ${upcoming.size}",
                style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            // This message depends only on the two lists, so a child with many accepted tasks can
            // still see it.
            if (overdue.isEmpty() && upcoming.isEmpty()) {
                Text("Brak zaległych i nadchodzących zadań. 🎉", style = MaterialTheme.typography.bodySmall)
            }
            if (overdue.isNotEmpty()) {
                Text("Zaległe (${overdue.size})", color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                overdue.forEach { TaskLine("⚠ ", it) }
                Spacer(Modifier.height(6.dp))
            }
            if (upcoming.isNotEmpty()) {
                Text("Wkrótce (${upcoming.size})", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                upcoming.forEach { TaskLine("• ", it) }
            }
        }
    }
}

@Composable
private fun TaskLine(prefix: String, t: SchoolTask) {
    // A task with no due time gets an empty string, which drops the " — time" suffix.
    val dueTxt = t.dueAt?.let { todayFmt.format(Date(it)) } ?: ""
    Text(
        prefix + t.title + (if (t.subject.isNotBlank()) " (${t.subject})" else "") +
            (if (dueTxt.isNotBlank()) " — $dueTxt" else ""),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * One formatter instance is shared by every TaskLine. It prints day and month without a year, then
 * 24-hour time, in the default time zone.
 */
private val todayFmt = SimpleDateFormat("dd.MM HH:mm", Locale("pl"))
