package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.core.base.Config

// What switching to another company (ChangeCompanyResultHandler) tells the app's caches and the
// core layer's configuration.

/** The core layer's configuration, as the company switch reaches it: [Config] itself. */
val Config.instance: Config
    get() = this

/**
 * Makes the core layer keep its per-company preferences (the showcase flags,
 * [Config.showcasePrefsModifier]) under the company [key], the company the user now works in.
 */
fun Config.setCompanyKey(key: String) = setOnceOnly(key)

/**
 * Keeps the hints the core layer shows only once (the showcase flags,
 * [Config.showcasePrefsModifier]) under [key]; null goes back to the app-wide ones (sign-out).
 */
fun Config.setOnceOnly(key: String?) {
    showcasePrefsModifier = { key.orEmpty() }
}

/** The user's companies as last stored (see [Cache.companies]); null when none are stored. */
val Cache.cachedCompanies: List<Company>?
    get() = companies
