/*
 * A string callback that does nothing, exposed as one shared instance.
 */
package com.dorderio.app.activity.main

class DesignEditorActivityLoadEditor5 : (String) -> Unit {

    override fun invoke(it: String) {
    }

    companion object {
        @JvmField
        val INSTANCE = DesignEditorActivityLoadEditor5()
    }
}
