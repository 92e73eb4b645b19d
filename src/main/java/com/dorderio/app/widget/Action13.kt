/*
 * Ordinary print needs printing enabled, the function_print_file flag, a non-raw PDF and a page or
 * format outside pixels. Its printable test is the negation of ORDER_PROFESSIONAL_PRINT's, so a
 * printable project with the professional feature gets only that action.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasProfessionalPrintFeature
import com.dorderio.app.utilities.isPrintEnabled
import org.json.JSONObject

/**
 * A null printable counts as not printable here, since only an exact true excludes this action.
 */
val ORDER_PRINT: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { json, locked ->
        isPrintEnabled && json.getBooleanOrTrue("function_print_file") && isNotRawPdf &&
                ((printable != true || !hasProfessionalPrintFeature(json)) && (
                    // Some page or the format is measured in something other than pixels
                    pages.any { it.unit != "px" } ||
                    findFormat()?.dimensionsMM?.takeIf { it != "px" } != null
                )
    ) }
}
