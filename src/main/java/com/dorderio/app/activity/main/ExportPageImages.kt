package com.dorderio.app.activity.main

import android.view.View
import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/**
 * Loads the image at [url] into [target] after [delay] ms, unless the list is gone by then, sized
 * to fit inside [sizeView] once that is laid out; [options] adjusts the request after that, and
 * [onError] is told whether the image loaded (false when it failed or there was no [url]).
 */
fun <T> Recycler<T>.loadImageDelayed(
    url: String?,
    target: ImageView,
    sizeView: View,
    delay: Long = 0L,
    options: (Recycler<T>.(RequestCreator) -> Unit)? = null,
    onError: ((Boolean) -> Unit)? = null
) {
    val fitting: Recycler<T>.(RequestCreator) -> Unit = { creator ->
        if (sizeView.width > 0 && sizeView.height > 0)
            creator.resize(sizeView.width, sizeView.height).centerInside().onlyScaleDown()
        options?.invoke(this, creator)
    }
    loadImageDelayed(url, target, null, delay, null, this, fitting) { loaded -> onError?.invoke(loaded) }
}

/**
 * Readies the list before its views are set up: it starts neither loading nor refreshing, with
 * nothing pending ([Recycler.resetState]).
 */
fun Recycler<*>.initialize() {
    resetState(false)
}
