/*
 * Professional print needs printing enabled, function_print_file, a non-raw PDF, printable exactly
 * true and hasProfessionalPrintFeature; a null printable fails, the mirror of ORDER_PRINT.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasProfessionalPrintFeature
import com.dorderio.app.utilities.isPrintEnabled
import org.json.JSONObject

val ORDER_PROFESSIONAL_PRINT: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { json, _ ->
        isPrintEnabled && json.getBooleanOrTrue("function_print_file") && isNotRawPdf &&
                printable == true && hasProfessionalPrintFeature(json)
    }
}
