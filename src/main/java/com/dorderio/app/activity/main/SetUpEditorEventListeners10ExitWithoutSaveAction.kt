/*
 * Dialog action that calls the activity's save() with no arguments, so a save is still attempted.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class SetUpEditorEventListeners10ExitWithoutSaveAction(val outer: SetUpEditorEventListeners10Exit) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        outer.outer.activity.save()
    }
}
