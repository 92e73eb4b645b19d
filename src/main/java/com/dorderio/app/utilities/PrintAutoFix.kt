package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * Whether the server turned off the automatic repair of pages that can't be printed as they are
 * (the "auto_fix_disabled" flag of the app config's "print" section; off until the config says so).
 */
val autoFixDisabled: Boolean
    get() = Dorderio.config?.optJSONObject("print")?.optBoolean("auto_fix_disabled", false) == true
