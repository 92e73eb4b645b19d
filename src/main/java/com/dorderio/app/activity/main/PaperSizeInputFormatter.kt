/*
 * Formats a typed paper size value by passing it through asDecimalNumberInput.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.asDecimalNumberInput

internal object PaperSizeInputFormatter : (String) -> String {
    override fun invoke(value: String): String {
        return value.asDecimalNumberInput()
    }
}
