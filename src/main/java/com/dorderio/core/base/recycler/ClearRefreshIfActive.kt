/*
 * Asks the active RefreshState listener, if one is set, to clear this recycler's refresh, wrapped
 * in handleErrorsInMain.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.base.RefreshState

private fun <T> Recycler<T>.clearRefreshIfActive() {
    handleErrorsInMain {
        RefreshState.activeListener?.clearRefresh(this@clearRefreshIfActive)
    }
}
