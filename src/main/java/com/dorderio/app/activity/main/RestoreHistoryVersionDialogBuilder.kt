/*
 * Fills the restore prompt with two buttons: the positive one restores the stored SVG and the
 * negative one discards it. Each action gets this builder so it can reach the page and the
 * activity.
 */
package com.dorderio.app.activity.main

import dialog.DialogBuilder
import com.dorderio.flyers.R

class RestoreHistoryVersionDialogBuilder(
    val outer: RestoreHistoryVersionActivityAction,
    val activity: DesignEditorActivity
) : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) {
        builder.positiveButton(R.string.restore_changes, RestoreHistoryVersionRestoreAction(this))
        builder.negativeButton(R.string.discard, RestoreHistoryVersionDiscardAction(this))
    }
}
