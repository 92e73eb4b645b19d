/*
 * Deferred save that passes the stored autoSave flag to the activity.
 */
package com.dorderio.app.activity.main

class SetUpEditorEventListeners10Action(val outer: SetUpEditorEventListeners10, val autoSave: Boolean) : () -> Unit {
    override fun invoke() {
        outer.activity.save(autoSave)
    }
}
