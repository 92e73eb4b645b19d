/*
 * Picasso request modifier that scales the image to fit its target view with centerInside. It
 * ignores the recycler argument.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import com.dorderio.app.model.ProjectPage

object PageOrderSelectFit : (Recycler<ProjectPage>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<ProjectPage>, requestCreator: RequestCreator) {
        requestCreator.fit().centerInside()
    }
}
