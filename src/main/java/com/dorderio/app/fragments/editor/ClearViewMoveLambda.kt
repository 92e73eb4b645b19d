/*
 * Handles the server reply to a page reorder that the lists have already applied locally. On
 * success it keeps the current page on the same page, refreshes the affected rows and saves the
 * project. On failure it reverses the move in both the page list and the adapter items.
 */
package com.dorderio.app.fragments.editor

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R
import logging.logException
import api.AnyApiResponse as ApiResponse
import org.json.JSONObject
import extensions.lifecycleActivity

class ClearViewMoveLambda(
  val position: Int,
  val targetPosition: Int,
  val order: PageOrder,
  val recyclerView: RecyclerView,
  val viewHolder: RecyclerView.ViewHolder
) : (ApiResponse) -> Unit {
  override fun invoke(response: ApiResponse) {
    if ((response.json as JSONObject?)?.optString("status") == "success") {
      val start = minOf(position, targetPosition)
      val end = maxOf(position, targetPosition)
      val current = order.currentPage

      // Keep the current page pointing at the same page after the move
      when {
        position == current -> order.setCurrentPage(targetPosition)
        // A page between the two positions shifts one slot toward the spot the moved page left:
        // moving 2 to 5 with current 4 gives 3, and moving 5 to 2 with current 3 gives 4.
        start <= current && end >= current -> order.setCurrentPage(current + if (position > targetPosition) 1 else -1)
      }

      // The count includes both ends, so a move from 2 to 5 refreshes four rows.
      order.notifyItemRangeChanged(start, end - start + 1)
      order.updateProject(true) {
        Event("cmdEditorPageMoved", number = position, extra = targetPosition).post(0L)

        if (order.lifecycleActivity is ContainerActivity)
          order.setProgress(8)
      }
    } else {
      var error: Throwable? = null

      // Server rejected the move, so put the page back where it was
      try {
        toastCheckConnectionOrErrorDefault(order)
        // Undo the move in pages and items alike so the two lists stay aligned.
        order.project.pages.add(position, order.project.pages.removeAt(targetPosition))
        order.items.add(position, order.items.removeAt(targetPosition))
        order.notifyItemMoved(order.toAdapterPosition(targetPosition), order.toAdapterPosition(position))
      } catch (t: Throwable) {
        error = t
        logException(6, t)
      }

      if (error != null) {
        order.showFragmentToastRes(R.string.terrible_failure)
        order.goBack()
      }

      if (order.lifecycleActivity is ContainerActivity)
        order.setProgress(8)
    }
  }
}
