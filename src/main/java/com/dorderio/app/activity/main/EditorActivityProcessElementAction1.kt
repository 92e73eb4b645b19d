/*
 * Refreshes the enabled flag, state and label of an action item, or of its parent and each child,
 * then removes the parent from the balloon popups and redraws the row.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import kotlin.jvm.internal.Lambda

class EditorActivityProcessElementAction1(val activity: EditorActivity, val parentItem: ElementAction?, val item: ElementAction, val position: Int) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        (parentItem ?: item).run {
            enabled = isEnabled
            updateState(state)
            label = getLabel(activity)
        }

        parentItem?.children?.forEach {
            it.enabled = it.isEnabled
            it.updateState(it.state)
            it.label = it.getLabel(activity)
        }

        activity.balloonPopups -= parentItem

        activity.notifyItemChanged(position)
    }
}
