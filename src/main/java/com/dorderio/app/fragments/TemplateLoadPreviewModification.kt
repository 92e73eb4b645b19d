/*
 * Request modification that fits the image inside a recycler item, keeps the computed size in the
 * shared cell and sets a broken-image error drawable.
 */
package com.dorderio.app.fragments

import android.graphics.Point
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.scaleInsideRecyclerItem
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Ref
import resources.dp

internal class TemplateLoadPreviewModification(
    private val resizeDimensions: Ref.ObjectRef<Point?>
) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        // Bounded by the list height minus its top padding; the stored point is also what later
        // preloads resize to.
        resizeDimensions.element = creator.scaleInsideRecyclerItem(
            recycler, recycler.recyclerView,
            10.dp, recycler.recyclerView.height - recycler.recyclerView.paddingTop
        )

        creator.error(R.drawable.ic_broken_image_gray_24dp)
    }
}
