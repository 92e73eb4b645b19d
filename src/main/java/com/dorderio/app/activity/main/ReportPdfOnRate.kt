/*
 * When Rate is pressed, stores a per-project rated flag keyed by project id, then opens the in-app
 * review.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.openInAppReview
import com.dorderio.app.utilities.prefs
import common.put as putBoolean

class ReportPdfOnRate(val outer: ReportPdfDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Without a project id, no flag is stored, but the review still opens.
        if (outer.outer.activity.projectId != null)
            putBoolean(prefs, "prefsKeyProjectWasRated_${outer.outer.activity.projectId}", true)

        outer.outer.activity.openInAppReview()
    }
}
