package com.dorderio.core.util

/** The name of [value] in lower case; see [Enum.nameLowerCase]. */
@JvmName("nameLowerCaseOf")
fun nameLowerCase(value: Enum<*>): String = value.nameLowerCase()
