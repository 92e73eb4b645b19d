/*
 * Opens the purchase support form on iab's activity; when activityOf returns null, nothing
 * happens.
 */
package com.dorderio.app.utilities

class EventMainThreadSupportAction(val context: EventMainThreadContext) : () -> Unit {
    override fun invoke() {
        activityOf(context.iab)?.let {
            it.showFeedbackForm(Support.PURCHASE, context = true, helper = EventMainThreadSupportCallback(this))
        }
    }
}
