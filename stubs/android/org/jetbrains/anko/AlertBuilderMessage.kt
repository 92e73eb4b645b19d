// Stand-in for the `message` property of Anko Commons' dialog builder (org.jetbrains.anko:anko-commons
// 0.10.8, AlertBuilder.message), which its callers only set: setting it sets the dialog's message.
package org.jetbrains.anko

/** The dialog's message; it can only be set ([AlertBuilder.setMessage]). */
var AlertBuilder<*>.message: CharSequence
    @Deprecated("The message can only be set", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("AlertBuilder.message has no getter")
    set(value) = setMessage(value)
