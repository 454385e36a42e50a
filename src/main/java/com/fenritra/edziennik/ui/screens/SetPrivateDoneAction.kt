/*
 * Packages setting a task's private done value as a (Boolean) -> Unit callback, the same shape as
 * a Compose checkbox's onCheckedChange.
 */
package com.fenritra.edziennik.ui.screens

import com.fenritra.edziennik.data.family.FamilyRepository
import com.fenritra.edziennik.data.family.SchoolTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetPrivateDoneAction(
    private val scope: CoroutineScope,
    private val repo: FamilyRepository,
    private val familyId: String,
    private val task: SchoolTask
) : Function1<Boolean, Unit> {
    /**
     * The given value is passed on as is, so invoke(true) sends true and invoke(false) sends
     * false, each in its own coroutine.
     */
    override fun invoke(done: Boolean) {
        scope.launch {
            repo.setPrivateDone(familyId, task.id, done)
        }
    }
}
