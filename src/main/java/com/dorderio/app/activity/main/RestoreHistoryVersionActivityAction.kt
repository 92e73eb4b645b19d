/*
 * Runs on the UI thread once a stored version's SVG has been read: it prepares the activity for
 * the prompt, builds an alert whose buttons come from RestoreHistoryVersionDialogBuilder, and
 * shows it as a persistent dialog.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.test.editor
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.showPersistentDialog
import com.dorderio.flyers.R

class RestoreHistoryVersionActivityAction(val outer: RestoreHistoryVersionAsync, val svg: String) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        activity.prepareRestorePrompt()
        val builder = createAlertBuilderWithTitle(activity, R.string.this_design_has_unsaved_changes_from_the_last_time_you_worked_on_it_etc, R.string.restore_previous_changes_q,
            RestoreHistoryVersionDialogBuilder(this, activity))
        // A non-null result from showPersistentDialog adds the page id to the selected element
        // ids.
        if (showPersistentDialog(builder, editor.button.restore.key, editor.button.discard.key) != null) {
            activity.selectedElementIds.add(outer.page.id)
        }
    }
}
