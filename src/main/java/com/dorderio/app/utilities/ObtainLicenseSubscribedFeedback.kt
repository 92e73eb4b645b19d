/*
 * Passes its own reason and exception to showFeedback of the handler's owner.
 */
package com.dorderio.app.utilities

class ObtainLicenseSubscribedFeedback(
    val handler: ObtainLicenseSubscribedHandler,
    val reason: String,
    val e: Exception
) : () -> Unit {
    override fun invoke() = handler.owner.showFeedback(reason, e)
}
