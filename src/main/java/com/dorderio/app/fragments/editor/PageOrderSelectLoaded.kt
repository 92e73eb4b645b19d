/*
 * Image-load callback that holds the fragment through a WeakReference, so a pending load doesn't
 * keep it reachable. It applies the modification only while the fragment exists and is active; the
 * byPicasso flag is ignored.
 */
package com.dorderio.app.fragments.editor

import com.squareup.picasso.RequestCreator
import extensions.isActive as isAlive
import java.lang.ref.WeakReference

class PageOrderSelectLoaded(
    private val fragmentRef: WeakReference<PageOrder>,
    private val modification: (PageOrder, RequestCreator) -> Unit
) : (RequestCreator, Boolean) -> Unit {
    override fun invoke(requestCreator: RequestCreator, byPicasso: Boolean) {
        fragmentRef.get()?.let { f ->
            if (f.isAlive())
                modification(f, requestCreator)
        }
    }
}
