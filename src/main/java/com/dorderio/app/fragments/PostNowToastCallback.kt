/*
 * Shows the finished toast on the owning schedule only when the refetch succeeded. A failed
 * refetch is already toasted by FetchPostsCallback.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R

class PostNowToastCallback(private val outer: PostNowCallback) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok)
            outer.schedule.showFragmentToastRes(R.string.finished)
    }
}
