/*
 * On the failure path of PrepareLayersFromJson, this gives the caller's callback a fresh empty
 * list on the UI thread.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext

class PrepareLayersFromJsonEmpty(val outer: PrepareLayersFromJson, val asyncContext: AnkoAsyncContext<DesignEditorActivity>) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        outer.callback(ArrayList())
    }
}
