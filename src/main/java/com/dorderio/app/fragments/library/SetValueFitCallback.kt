/*
 * Sets up an image request to fit the target view and scale down, centered, inside it.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.recycler.Recycler

import com.squareup.picasso.RequestCreator

object SetValueFitCallback : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, request: RequestCreator) {
        request.fit().centerInside()
    }
}
