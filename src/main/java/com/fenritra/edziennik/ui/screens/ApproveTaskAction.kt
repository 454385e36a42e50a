/*
 * Packages approving a task as a no-argument callback that launches the repository call in the
 * captured scope and returns at once.
 */
package com.fenritra.edziennik.ui.screens

import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.SchoolTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApproveTaskAction(
    private val scope: CoroutineScope,
    private val repo: FamilyRepository,
    private val familyId: String,
    private val task: SchoolTask
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // Each invoke launches its own approve call.
            repo.approveTask(familyId, task.id)
        }
    }
}
