/*
 * Hands the returned design JSON to a background task. Nothing runs if the context's reference
 * yields null.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.app.utilities.ref

class PrepareLayerDetailsJson(
    val details: PrepareLayerDetails
) : (String) -> Unit {
    override fun invoke(json: String) {
        details.context.ref.get()?.runAsync(PrepareLayerDetailsJsonElement(details, json))
    }
}
