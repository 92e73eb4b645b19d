/*
 * Picasso request setup for member avatars: a gray person icon when loading fails, fit and
 * center-crop into the target view, then corners rounded by 20 dp converted to pixels.
 */
package com.dorderio.app.activity.main

import resources.dp as dpToPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.failure as withFailureResource
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator
import common.CornerTransformation

object TeamMemberAvatarConfigurator : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        creator.withFailureResource(R.drawable.ic_person_gray_24dp)
        creator
            .fit().centerCrop()
            .transform(CornerTransformation(20.dpToPx))
    }
}
