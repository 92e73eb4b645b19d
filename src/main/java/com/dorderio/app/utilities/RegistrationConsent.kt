package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context

/*
 * The consents the register form asks for, where the privacy law wants them given explicitly
 * ([isGdprRegion]).
 */

/**
 * Whether the register screens are cautious: the user is where consent must be given explicitly
 * ([isGdprRegion]), so the terms and privacy boxes are shown and start unticked.
 */
val isCautious: Boolean
    get() = isGdprRegion()

/** Whether the e-mail opt-in may be offered as a plain choice: outside the regions of [isGdprRegion]. */
fun isEmailOptInAllowed(): Boolean = !isGdprRegion()

/**
 * Hands [callback] whether the user's consent must be asked for explicitly (the boxes then start
 * unticked): true where the privacy law wants it ([isGdprRegion]).
 */
fun Activity.checkGdprConsent(callback: (isUserConsenting: Boolean) -> Unit) {
    callback(isGdprRegion())
}

/** Records whether the user consents to cookies and tracking; see [Context.provideUserConsent]. */
fun setCookieConsent(context: Context, consent: Boolean) = context.provideUserConsent(consent)

/**
 * Looks up the language [code] and hands it to [callback] on the main thread; with
 * [supportedOnWeb], only among those the server supports. See [Context.fetchLanguage].
 */
fun loadLanguage(context: Context, code: String, supportedOnWeb: Boolean = false, callback: (com.dorderio.app.model.Language) -> Unit) =
    context.fetchLanguage(code, supportedOnWeb, callback)
