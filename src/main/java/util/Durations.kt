package util

import helpers.formatNumber

/**
 * The duration [millis] in seconds as typed in the duration fields, in the app's language: at most
 * two decimals and no trailing zeros (3000 is "3", 1500 is "1.5", 250 is "0.25").
 */
fun formatDuration(millis: Long): String = formatNumber(millis / 1000.0)
