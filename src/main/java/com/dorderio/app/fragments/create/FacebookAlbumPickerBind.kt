/*
 * Adds the gray person icon as placeholder to a Picasso request; the "tagged in" row uses it in
 * place of a cover image.
 */
package com.dorderio.app.fragments.create

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.setPlaceholder
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator

val FacebookAlbumPickerBind: Recycler<*>.(RequestCreator) -> Unit = { requestCreator ->
    setPlaceholder(requestCreator, R.drawable.ic_person_gray_24dp)
}
