@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import java.util.Locale

/**
 * The name of this constant in lower case, whatever the device's language ("ACTIVE" gives
 * "active"): the form in which analytics, preferences and the server name it. The function form of
 * the `nameLowerCase` property.
 */
fun Enum<*>.nameLowerCase(): String = name.lowercase(Locale.US)
