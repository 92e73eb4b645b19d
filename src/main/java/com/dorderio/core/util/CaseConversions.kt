@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import java.util.Locale

/*
 * The function forms of the extensions `String.lowerCaseLocaleIndependent()` and
 * `String.upperCaseLocaleIndependent()`, for callers that pass the text as an argument. Java
 * reaches the extensions themselves as HelpersKt.lowerCaseLocaleIndependent(text) and so on;
 * these have other names on the JVM.
 */

/** [text] in lower case, whatever the device's language ("TIMEOUT" gives "timeout"). */
@JvmName("lowerCaseLocaleIndependentOf")
fun lowerCaseLocaleIndependent(text: String): String = text.lowercase(Locale.US)

/** [text] in upper case, whatever the device's language ("de" gives "DE"). */
@JvmName("upperCaseLocaleIndependentOf")
fun upperCaseLocaleIndependent(text: String): String = text.uppercase(Locale.US)
