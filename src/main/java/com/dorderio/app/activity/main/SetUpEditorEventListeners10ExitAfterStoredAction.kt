/*
 * Dialog action for leaving after a saving issue when the version is already stored locally: it
 * logs the history version and destroys the editor.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import logging.Logger2 as Logger

class SetUpEditorEventListeners10ExitAfterStoredAction(val outer: SetUpEditorEventListeners10Exit) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        Logger.info("User force exited editor after saving_issue and version ${outer.outer.activity.historyVersion} already stored locally")
        outer.outer.activity.destroyEditor()
    }
}
