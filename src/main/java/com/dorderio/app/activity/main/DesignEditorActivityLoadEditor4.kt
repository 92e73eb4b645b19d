/*
 * Marks user fonts as loaded, whatever the result value, then retries the shared editor load gate.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

class DesignEditorActivityLoadEditor4(
    val loadedUserFonts: Ref.BooleanRef,
    val load: DesignEditorActivityLoadEditor1
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        loadedUserFonts.element = true
        load.tryLoad()
    }
}
