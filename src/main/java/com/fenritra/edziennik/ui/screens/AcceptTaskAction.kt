/*
 * Packages accepting a task as a no-argument callback, so UI code can start the suspend repository
 * call without its own coroutine.
 */
package com.fenritra.edziennik.ui.screens

import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.SchoolTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptTaskAction(
    private val scope: CoroutineScope,
    private val repo: FamilyRepository,
    private val familyId: String,
    private val task: SchoolTask
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // Passes the whole task here, not only its id.
            repo.acceptTask(familyId, task)
        }
    }
}
