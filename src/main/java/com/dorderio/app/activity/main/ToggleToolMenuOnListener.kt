package com.dorderio.app.activity.main

/**
 * The tool menu's showcase on the editor [activity]: when its tap target is tapped, the showcase
 * goes on to the pages and export buttons ([ToolMenuTapTargetHandler]).
 */
internal class ToggleToolMenuOnListener(val activity: EditorActivity) {
    /** What the tool menu's tap target hands on when it is dismissed. */
    val onTapTargetDismissed: ToolMenuTapTargetHandler get() = ToolMenuTapTargetHandler(this)
}
