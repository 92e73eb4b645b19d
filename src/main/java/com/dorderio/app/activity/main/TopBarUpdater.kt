package com.dorderio.app.activity.main

/**
 * Refreshes the editor's top bar whenever this callback is invoked with the activity.
 */
object TopBarUpdater : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        activity.updateTopBar()
    }
}
