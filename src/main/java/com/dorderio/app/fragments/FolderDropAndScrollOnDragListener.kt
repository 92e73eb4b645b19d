package com.dorderio.app.fragments

import android.view.DragEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.getLastScreen

/**
 * Scrolls on drag, handles drops into folders and passes drag events on to the last screen if it is a [FolderDragListener].
 */
class FolderDropAndScrollOnDragListener(recycler: Recycler<*>) : ScrollOnDragListener(recycler), FolderDragListener {

    override val recycler: Recycler<*>?
        get() = recyclerRef.get()

    override var dropView: View? = null

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        // The folder result is ignored. Only the scroll listener's result is returned.
        super<FolderDragListener>.onDrag(v, event)

        (recycler?.fragment?.run { childFragmentManager } ?: (recycler?.activity as? FragmentActivity)?.supportFragmentManager)?.getLastScreen {
            if (it is FolderDragListener) {
                it.onDrag(v, event)
                true
            } else {
                false
            }
        }

        return super<ScrollOnDragListener>.onDrag(v, event)
    }
}
