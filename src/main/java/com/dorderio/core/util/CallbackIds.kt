package com.dorderio.core.util

import androidx.fragment.app.Fragment
import extensions.args

/** The argument a screen's callback id is kept under */
const val CALLBACK_ID_KEY = "argCallbackId"

/**
 * The id of the callback waiting for this screen's result (the editor that asked for a template,
 * for example), kept in the screen's arguments so that it survives recreation and passes on to
 * the screens opened from it; null when nobody waits.
 */
var Fragment.callbackId: String?
    get() = arguments?.getString(CALLBACK_ID_KEY)
    set(value) {
        if (value == null) arguments?.remove(CALLBACK_ID_KEY) else args.putString(CALLBACK_ID_KEY, value)
    }
