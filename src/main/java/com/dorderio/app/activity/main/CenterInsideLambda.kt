/*
 * Sets each Picasso request to resize to its target view's bounds and scale the image to fit
 * wholly inside.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

internal object CenterInsideLambda : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, it: RequestCreator) {
        it.fit().centerInside()
    }
}
