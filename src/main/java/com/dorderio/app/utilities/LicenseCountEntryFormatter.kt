/*
 * Formats a count entry as the value truncated to an integer, an underscore, then the key, so 3
 * and "logo" give "3_logo".
 */
package com.dorderio.app.utilities

object LicenseCountEntryFormatter : (Map.Entry<String, Number>) -> String {
    override fun invoke(e: Map.Entry<String, Number>): String = "${e.value.toInt()}_${e.key}"
}
