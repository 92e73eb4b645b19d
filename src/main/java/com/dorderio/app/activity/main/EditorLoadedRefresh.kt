/*
 * Callback that runs the shared EditorLoadedShowEditor first and then refreshes the picker
 * fragment, if one exists.
 */
package com.dorderio.app.activity.main

class EditorLoadedRefresh(private val activity: DesignEditorActivity, private val showEditor: EditorLoadedShowEditor) : () -> Unit {
    override fun invoke() {
        showEditor.showEditor()
        activity.pickerFragment?.refresh()
    }
}
