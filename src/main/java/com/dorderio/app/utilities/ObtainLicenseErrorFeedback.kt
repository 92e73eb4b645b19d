/*
 * Forwards the handler's reason and exception to its showFeedback function.
 */
package com.dorderio.app.utilities

class ObtainLicenseErrorFeedback(
    val handler: ObtainLicenseError
) : () -> Unit {
    override fun invoke() = handler.showFeedback(handler.reason, handler.e)
}
