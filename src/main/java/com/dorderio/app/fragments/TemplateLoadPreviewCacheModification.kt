/*
 * Runs the wrapped modification, then forces the same request to read only from cache and to skip
 * the fade-in.
 */
package com.dorderio.app.fragments

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

internal class TemplateLoadPreviewCacheModification(
    private val modification: (Recycler<*>, RequestCreator) -> Unit
) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        modification(recycler, creator)

        creator.networkPolicy(NetworkPolicy.OFFLINE).noFade()
    }
}
