package com.dorderio.app.fragments.editor

import android.widget.ImageView
import androidx.cardview.widget.CardView

/*
 * A page row of the page order ([PageOrder.ViewHolder]) under the names its binders use.
 */

/** The page order this row belongs to: the holder's recycler */
val PageOrder.ViewHolder.order: PageOrder
    get() = recycler as PageOrder

/** The card holding the page's preview ([PageOrder.ViewHolder.cardView]) */
val PageOrder.ViewHolder.previewCard: CardView
    get() = cardView

/** The page's preview ([PageOrder.ViewHolder.imageView]) */
val PageOrder.ViewHolder.pageImage: ImageView
    get() = imageView
