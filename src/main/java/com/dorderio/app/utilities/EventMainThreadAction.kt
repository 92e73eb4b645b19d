/*
 * Reports the event's product ID to iab as a completed purchase.
 */
package com.dorderio.app.utilities

class EventMainThreadAction(val context: EventMainThreadContext) : () -> Unit {
    override fun invoke() {
        context.iab.onPurchaseCompleted(context.event.productId)
    }
}
