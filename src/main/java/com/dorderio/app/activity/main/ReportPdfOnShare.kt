/*
 * When Share is pressed, stores the same per-project rated flag as the Rate button, so sharing
 * also counts as rating, then opens the share invite.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.shareInvite
import common.put as putBoolean

class ReportPdfOnShare(val outer: ReportPdfDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // With a null project id, the flag is skipped and only the invite is shown.
        if (outer.outer.activity.projectId != null)
            putBoolean(prefs, "prefsKeyProjectWasRated_${outer.outer.activity.projectId}", true)

        outer.outer.activity.shareInvite(App.THIS)
    }
}
