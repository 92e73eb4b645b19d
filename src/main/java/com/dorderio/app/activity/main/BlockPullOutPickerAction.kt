/*
 * Sets up the editor activity's coordinator behavior again, unless its pull-out state is already
 * blocked.
 */
package com.dorderio.app.activity.main

class BlockPullOutPickerAction(private val activity: EditorActivity) : Function0<Unit> {
    override fun invoke() {
        val state = activity.pullOutState

        if (!state.blocked)
            activity.setupCoordinatorBehavior()
    }
}
