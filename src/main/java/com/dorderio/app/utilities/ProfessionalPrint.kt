package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import org.json.JSONObject

/**
 * True when a design whose restrictions are [json] may be ordered as a professional print: the
 * restrictions allow it (`function_print_professional`, allowed when not said) and the remote
 * configuration's `features.professional_print` leaves it on.
 */
fun hasProfessionalPrintFeature(json: JSONObject?): Boolean =
    json.getBooleanOrTrue("function_print_professional") &&
        Dorderio.appConfig?.optJSONObject("features")?.optBoolean("professional_print", true) != false
