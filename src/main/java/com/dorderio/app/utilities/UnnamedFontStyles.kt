package com.dorderio.app.utilities

/** [parseFontWeight] of a style that may have no name: a style without one is the regular style */
@JvmName("parseFontWeightOrRegular")
fun String?.parseFontWeight(numericRegular: Boolean): String = (this ?: "Regular").parseFontWeight(numericRegular)
