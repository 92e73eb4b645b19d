package com.dorderio.core.util

/*
 * The test ids views get from names (an enum constant's name, such as an element action type's):
 * the name with its first letter in lower case, as the test keys are written.
 */

/** The test id of [name]: "RotateAll" gives "rotateAll". */
fun toTestId(name: String): String = name.decapitalizedLocaleIndependent()

/** This text with its first letter in lower case; see [decapitalizedLocaleIndependent]. */
val String.decapitalizedLocaleIndependent: String
    @JvmName("decapitalizedLocaleIndependentOf") get() = decapitalizedLocaleIndependent()
