/*
 * Saves the editor's design and asks for the print action after saving.
 */
package com.dorderio.app.activity.main

class PrintFlowSaveLambda(val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.saveWithAction(DesignEditorActivity.ActionOnSave.PRINT)
    }
}
