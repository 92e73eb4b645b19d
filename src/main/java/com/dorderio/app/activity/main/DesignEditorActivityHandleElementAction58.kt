package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R

/**
 * Ungrouping asks first: on yes the group is taken apart in the editor
 * ([DesignEditorActivityHandleElementAction58Lambda1]), on no nothing happens.
 */
class DesignEditorActivityHandleElementAction58(
    val activity: DesignEditorActivity,
    val item: ElementAction,
    val elements: List<EditorElement>,
    val callerId: Int
) {
    fun show() {
        activity.alert(R.string.are_you_sure_q) {
            positiveButton(android.R.string.ok, DesignEditorActivityHandleElementAction58Lambda1(this@DesignEditorActivityHandleElementAction58))
            negativeButton(android.R.string.cancel, DesignEditorActivityHandleElementAction58Lambda2.INSTANCE)
        }.showWithContentDescriptions()
    }
}
