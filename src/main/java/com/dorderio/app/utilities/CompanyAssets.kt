@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import common.put

// Which brand kit the app uses by default: the company's, when the user works in a company of
// their own, else the user's own kit.

/** The user preference of which kit the brand assets tab shows last. */
private const val SHOWING_COMPANY_ASSETS_KEY = "userPrefsKeyShowingCompanyAssets"

/** Whether the app uses the company's brand kit by default: the user works in a company of their own. */
fun useCompanyAssets(): Boolean = isCustomCompany

/**
 * Whether the brand assets tab shows the company's kit (rather than the user's own); it opens
 * with the kit it showed last, and with the company's while none was chosen.
 */
var isShowingCompanyAssets: Boolean
    @JvmName("isShowingCompanyAssetsValue") get() = useCompanyAssets() && userPrefs.getBoolean(SHOWING_COMPANY_ASSETS_KEY, true)
    @JvmName("setShowingCompanyAssetsValue") set(value) {
        userPrefs.put(SHOWING_COMPANY_ASSETS_KEY, value)
    }
