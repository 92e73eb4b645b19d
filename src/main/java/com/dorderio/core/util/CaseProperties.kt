package com.dorderio.core.util

/** This text in upper case, whatever the user's language; see [String.upperCaseLocaleIndependent]. */
val String.upperCaseLocaleIndependent: String
    @JvmName("upperCaseLocaleIndependentValue") get() = upperCaseLocaleIndependent()
