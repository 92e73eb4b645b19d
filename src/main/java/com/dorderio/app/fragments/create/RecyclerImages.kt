package com.dorderio.app.fragments.create

import android.view.View
import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/**
 * Loads the picture at [uri] into [target] ([Recycler.loadImage]), showing [progress] meanwhile;
 * [modification] adjusts the request and [callback] hears, on [caller], whether it loaded.
 */
fun <T, C> Recycler<T>.loadImageInto(
    uri: String?,
    target: ImageView,
    progress: View?,
    tag: Any?,
    caller: C,
    modification: (Recycler<T>.(RequestCreator) -> Unit)?,
    callback: (C.(Boolean) -> Unit)?
) = loadImage(uri, target, progress, tag, caller, modification, callback)
