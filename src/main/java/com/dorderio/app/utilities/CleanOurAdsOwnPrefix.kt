/*
 * Keeps ads whose package starts with getPackagePrefix(); a null package fails.
 */
package com.dorderio.app.utilities

import common.getPackagePrefix
import com.dorderio.app.model.AdItem

val CleanOurAdsOwnPrefix = { it: AdItem -> it.packageName?.startsWith(getPackagePrefix()) ?: false }
