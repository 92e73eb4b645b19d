/*
 * Handles a silent sign-in retry for saving. On success it marks the retry as done and saves with
 * the stored autoSave flag; on failure it shows a processing-error toast and destroys the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toastRequestProcessingError

class SetUpEditorEventListeners10Handler(val outer: SetUpEditorEventListeners10, val autoSave: Boolean) : (Boolean) -> Unit {
    override fun invoke(isSignedInSilently: Boolean) {
        if (isSignedInSilently) {
            outer.activity.hasRetriedSilentSignIn = true
            outer.activity.save(autoSave)
        } else {
            outer.activity.toastRequestProcessingError()
            outer.activity.destroyEditor()
        }
    }
}
