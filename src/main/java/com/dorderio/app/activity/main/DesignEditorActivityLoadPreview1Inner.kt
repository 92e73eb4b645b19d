/*
 * A Picasso request customizer. It sets NetworkPolicy.OFFLINE, so the image is served only from
 * cache and never fetched from the network, then applies scaleInsideScreen. One shared instance is
 * used.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.AnyRecycler as Recycler
import com.dorderio.core.util.scaleInsideScreen
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class DesignEditorActivityLoadPreview1Inner : (Recycler, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler, requestCreator: RequestCreator) {
        val offlineCreator = requestCreator.networkPolicy(NetworkPolicy.OFFLINE)
        scaleInsideScreen(offlineCreator)
    }

    companion object {
        @JvmField
        val INSTANCE = DesignEditorActivityLoadPreview1Inner()
    }
}
