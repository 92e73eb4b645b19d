/*
 * Configures a Picasso request for a social target's network icon. It fits and center-crops the
 * image to the view and applies a transformation keyed by the target's string form, so transformed
 * results are cached per target. The bike profile drawable is shown if loading fails.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.failure as withFailureResource
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator
import com.dorderio.app.model.SocialTarget
import graphics.KeyedTransformation

class NetworkIconLoader(private val item: SocialTarget) : (Recycler<SocialTarget>, RequestCreator) -> Unit {
    override fun invoke(r: Recycler<SocialTarget>, rc: RequestCreator) {
        rc.fit().centerCrop().
                transform(KeyedTransformation("network_$item")).
                withFailureResource(R.drawable.profile_bike_circle)
    }
}
