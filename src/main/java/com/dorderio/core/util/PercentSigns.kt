package com.dorderio.core.util

import java.text.DecimalFormatSymbols
import java.util.Locale

/** The percent sign of [locale]'s numbers ("%", or "٪" in Arabic) */
fun getPercentSign(locale: Locale): Char = DecimalFormatSymbols.getInstance(locale).percent
