/*
 * Adjusts a Picasso request for a recycler item's preview before it loads: it sets the network
 * policy and scales the image to fit within the screen.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.scaleInsideScreen
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

object OfflinePreviewLoader : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        // Only load the preview from the local cache
        creator.networkPolicy(NetworkPolicy.OFFLINE).scaleInsideScreen()
    }
}
