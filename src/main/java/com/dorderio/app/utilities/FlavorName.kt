@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import com.dorderio.app.BuildConfig

/**
 * This build's flavour ([BuildConfig.FLAVOR], "dorderioFlyr", "dorderioWatt" …): the name under
 * which the support tickets and the update configuration know the app.
 */
val appFlavor: String
    get() = BuildConfig.FLAVOR
