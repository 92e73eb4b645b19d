package com.dorderio.app.fragments.editor

import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R

/**
 * The question asked before the current page of [order] is deleted: [PageOrderDeleteConfirmed]
 * deletes it, [PageOrderDeleteDeclined] keeps it.
 */
class PageOrderDelete(val order: PageOrder) {

    /** Asks the question */
    fun show() {
        order.alert(R.string.are_you_sure_you_would_like_to_delete_this_design_q, R.string.delete_design_q) {
            positiveButton(R.string.action_delete, PageOrderDeleteConfirmed(this@PageOrderDelete))
            negativeButton(android.R.string.cancel, PageOrderDeleteDeclined)
        }.showWithContentDescriptions()
    }
}
