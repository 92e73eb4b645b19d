package com.dorderio.app.utilities

import common.put

/**
 * Whether the asset pickers show the workspace's (company) assets rather than the user's own,
 * kept in the user's preferences so the last choice is shown again.
 */
var showCompanyAssets: Boolean
    get() = userPrefs().getBoolean("prefsKeyShowCompanyAssets", false)
    set(value) {
        userPrefs().put("prefsKeyShowCompanyAssets", value)
    }
