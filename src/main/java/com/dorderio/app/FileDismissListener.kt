package com.dorderio.app

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.core.util.deleteIfInTempFolder
import java.io.File
import java.lang.ref.WeakReference

/**
 * The loading dialog of a shared [file] was closed before the file was opened: the user gave up on
 * it, so its temporary copy is deleted and [activity] closes. Flows that go on with the file take
 * this listener off before they close the dialog.
 */
class FileDismissListener(activity: Activity, private val file: File) : DialogInterface.OnDismissListener {

    private val activityRef = WeakReference(activity)

    override fun onDismiss(dialog: DialogInterface?) {
        file.deleteIfInTempFolder()
        activityRef.get()?.takeUnless { it.isFinishing }?.finish()
    }
}
