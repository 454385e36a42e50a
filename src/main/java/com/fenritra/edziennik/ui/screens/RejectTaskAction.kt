/*
 * Packages rejecting a task as a no-argument callback that launches the repository call in the
 * captured scope and returns at once.
 */
package com.fenritra.edziennik.ui.screens

import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.SchoolTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RejectTaskAction(
    private val scope: CoroutineScope,
    private val repo: FamilyRepository,
    private val familyId: String,
    private val task: SchoolTask
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // Only the task id is passed to the repository.
            repo.rejectTask(familyId, task.id)
        }
    }
}
