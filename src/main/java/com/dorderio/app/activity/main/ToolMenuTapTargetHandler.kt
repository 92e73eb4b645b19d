/*
 * On a click on the tap target or its outer circle, and while no picker fragment is open, clears
 * any tool menu selection and then showcases pages and export.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

internal class ToolMenuTapTargetHandler(private val outer: ToggleToolMenuOnListener) : (TapTargetAction) -> Unit {
    override fun invoke(action: TapTargetAction) = with(outer.activity) {
        if (getPickerFragment() == null) {
            if (action == TapTargetAction.CLICK || action == TapTargetAction.OUTER_CIRCLE_CLICK) {
                if (isToolMenuOn) {
                    deselectAll()
                    resetSelection()
                }

                showcasePagesAndExport()
            }
        }
    }
}
