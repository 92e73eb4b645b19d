/*
 * Marks the user as loaded, whatever the result value, then retries the shared editor load gate.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

class DesignEditorActivityLoadEditor2(
    val loadedUser: Ref.BooleanRef,
    val load: DesignEditorActivityLoadEditor1
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        loadedUser.element = true
        load.tryLoad()
    }
}
