/*
 * Marks company fonts as loaded, whatever the result value, then retries the shared editor load
 * gate.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

class DesignEditorActivityLoadEditor6(
    val loadedCompanyFonts: Ref.BooleanRef,
    val load: DesignEditorActivityLoadEditor1
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        loadedCompanyFonts.element = true
        load.tryLoad()
    }
}
