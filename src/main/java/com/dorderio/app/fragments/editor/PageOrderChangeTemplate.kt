package com.dorderio.app.fragments.editor

import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R

/**
 * The question asked before the design of [order] gets another template, which resets the
 * user's changes: [PageOrderChangeTemplateConfirmed] opens the template picker,
 * [PageOrderChangeTemplateDeclined] keeps the design as it is.
 */
class PageOrderChangeTemplate(val order: PageOrder) {

    /** Asks the question */
    fun show() {
        order.alert(R.string.changing_the_design_template_will_reset_your_changes_are_you_sure_q, R.string.change_template_q) {
            positiveButton(R.string.change_template, PageOrderChangeTemplateConfirmed(this@PageOrderChangeTemplate))
            negativeButton(android.R.string.cancel, PageOrderChangeTemplateDeclined)
        }.showWithContentDescriptions()
    }
}
