package com.dorderio.app.fragments

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.loadPath
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import kotlin.math.max

/*
 * What the loading of a template's preview (TemplateLoadPreview and its callbacks) asks of the
 * template rows and their list.
 */

/** The image the row shows the template's preview in */
val Templates.TemplateViewHolder.preview: ImageView
    get() = ivTemplate

/** The template list the row belongs to */
val Templates.TemplateViewHolder.templates: Templates
    get() = recycler as Templates

/** The tag the list's image loads carry ([Templates.imageTag]) */
val Templates.imageTag: String?
    get() = imageTag()

/**
 * Loads the image at [url] into [target] for [holder], tagged [tag] (the list's own tag when
 * null), after [modification] shaped the request for the list; [callback] then hears whether it
 * came (true) or failed (false), so that it may try another way.
 */
fun <H : RecyclerViewHolder<*>> H.loadImage(
    url: String?,
    target: ImageView,
    tag: String?,
    holder: H,
    modification: (Recycler<*>, RequestCreator) -> Unit,
    callback: (H, Boolean) -> Unit
) {
    val list = recycler ?: return
    val request = url.loadPath().tag(tag ?: list.recyclerView.hashCode())
    modification(list, request)
    request.into(target, object : Callback {
        override fun onSuccess() = callback(holder, true)
        override fun onError(e: Exception?) = callback(holder, false)
    })
}

/** The activity the list is shown in ([Recycler.activity]) */
val Recycler<*>.hostActivity: Activity?
    get() = activity

/** The last row shown now ([Recycler.lastVisiblePosition]) */
fun Recycler<*>.lastVisiblePosition(): Int = lastVisiblePosition

/** The first row shown now ([Recycler.firstVisiblePosition]) */
fun Recycler<*>.firstVisiblePosition(): Int = firstVisiblePosition

/** The adapter position of the item at [itemPosition] ([Recycler.toAdapterPosition]) */
fun Recycler<*>.adapterPosition(itemPosition: Int): Int = toAdapterPosition(itemPosition)

/**
 * The first position whose finished preview starts preloading the previews after it: the row
 * before the last one shown ([lastVisible]), so that loads the user waits for go first.
 */
fun Templates.minPreloadIndex(lastVisible: Int): Int = max(0, lastVisible - spanCount())

/**
 * Whether the previews after the ones shown are preloaded while the list rests: yes, unless the
 * user has Android's data saver restrict the app's background data.
 */
val Templates.preloadOnIdle: Boolean
    get() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true
        val connectivity = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return connectivity.restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }
