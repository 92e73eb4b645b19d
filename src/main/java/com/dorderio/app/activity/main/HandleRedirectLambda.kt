package com.dorderio.app.activity.main

import com.dorderio.app.utilities.RedirectTarget

/**
 * A redirect to [target] ([id], [action]) that reached the open editor [activity]: the user is
 * asked whether to stop editing, and only on yes does the redirect go on
 * ([HandleRedirectConfirmLambda]).
 */
internal class HandleRedirectLambda(
    val activity: EditorActivity,
    val target: RedirectTarget,
    val id: String?,
    val action: String?
) : () -> Unit {
    override fun invoke() {
        activity.askIfOkToFinishEditingAndDoOnYes(null, HandleRedirectConfirmLambda(this))
    }
}
