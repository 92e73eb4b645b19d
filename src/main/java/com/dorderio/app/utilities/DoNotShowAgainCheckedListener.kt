/*
 * Writes each boolean it receives to userPrefs under the key given at construction.
 */
package com.dorderio.app.utilities

import common.Prefs

class DoNotShowAgainCheckedListener(private val key: String) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        Prefs.putBoolean(userPrefs, key, it)
    }
}
