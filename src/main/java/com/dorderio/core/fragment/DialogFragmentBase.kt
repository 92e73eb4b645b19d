package com.dorderio.core.fragment

import androidx.appcompat.app.AlertDialog
import common.DialogFactory

/**
 * A dialog screen shown as an alert: its content is its layout ([layoutResource] or one of its
 * names), the subclass adds the alert's buttons ([setupButtons]), sets the content up
 * ([onCreateView]) and hears when the alert is shown ([onDialogCreated]).
 */
abstract class DialogFragmentBase : DialogScreenFragment() {

    /** The dialog this is */
    abstract val screen: DialogFactory

    override fun getDialogTag(): String = screen.name

    /** Adds the alert's buttons */
    open fun setupButtons(db: AlertDialog.Builder) {}

    override fun configureBuilder(db: AlertDialog.Builder) {
        super.configureBuilder(db)
        setupButtons(db)
    }

    /** The alert was shown */
    open fun onDialogCreated(dialog: AlertDialog) {}

    override fun onAlertShown(d: AlertDialog) {
        super.onAlertShown(d)
        onDialogCreated(d)
    }
}
