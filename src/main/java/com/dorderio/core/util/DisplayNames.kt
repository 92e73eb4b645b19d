@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import java.util.Locale

/*
 * Names of constants and file types as the Java enums (ExportFormat) call them through HelpersKt.
 */

/** The constant's name in lower case ("small_pdf"); see [nameLowerCase]. */
fun Enum<*>.lowerCaseName(): String = nameLowerCase

/** A file type or extension as the user reads it: in capitals ("pdf" gives "PDF"). */
fun formatForDisplay(text: String): String = text.uppercase(Locale.US)

/** This text in lower case, the same in every locale; see [lowerCaseLocaleIndependent]. */
val String.lowerCaseLocaleIndependent: String
    @JvmName("lowerCaseLocaleIndependentValue") get() = lowerCaseLocaleIndependent()
