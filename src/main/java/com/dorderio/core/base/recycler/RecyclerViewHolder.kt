package com.dorderio.core.base.recycler

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.toolbarActivity as getToolbarActivityOrNull
import com.dorderio.core.util.isLaidOutWithSize
import com.dorderio.core.util.onLaidOut as onLaidOutWithFragment
import com.squareup.picasso.RequestCreator
import extensions.AttachStateListener
import extensions.LaidOutPreDrawListener
import extensions.isAlive
import layout.LayoutWatcher
import java.io.File
import java.lang.ref.WeakReference

/**
 * A [RecyclerView.ViewHolder] providing access to its [Recycler] from the list item Views.
 * @param clickable Whether the item view dispatches [onClick] and [onLongClick] to the [Recycler]
 */
abstract class RecyclerViewHolder<T>(recycler: Recycler<T>?, itemView: View, val clickable: Boolean) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

    /**
     * Held weakly so the holder never keeps the recycler alive; once it is collected, `recycler`
     * returns null and every call below becomes a no-op or returns null.
     */
    val recyclerRef = WeakReference(recycler)

    init {
        if (clickable) {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }
    }

    val recycler: Recycler<T>?
        get() = recyclerRef.get()

    val validPosition: Int?
        get() {
            val position = adapterPosition
            // `adapterPosition` is negative while the holder is unbound or an update is pending,
            // and can exceed the item count right after a removal.
            if (recycler?.adapter == null || position < 0 || position >= recycler!!.adapter!!.itemCount) {
                return null
            }
            val pos = recycler!!.toItemPosition(position)
            // View types at or below -4 mark header or footer rows, which have no item position.
            val isHeaderOrFooter = (recycler!!.recyclerView.getChildViewHolder(itemView)?.itemViewType ?: 0) <= -4
            if (isHeaderOrFooter)
                return null
            // Clickable holders accept only real item indices. Others also accept header and
            // footer slots. For example, with 2 headers, 5 items and 1 footer, they accept -2
            // through 5.
            val headerCount = if (clickable) 0 else -recycler!!.headerCount
            val footerCount = recycler!!.items.size + if (clickable) 0 else recycler!!.footerCount
            if (pos < headerCount || pos >= footerCount)
                return null
            return pos
        }

    fun <V : View> whenLaidOutInRecycler(view: V, onLayout: V.() -> Unit) {
        recycler?.let { recycler ->
            val fragment = recycler.getFragment()
            val activity = view.getToolbarActivityOrNull()
            // While the configuration changes or the window is not laid out yet, view measurements
            // cannot be relied on.
            val bottomSheetWithoutWindow = activity != null && (activity.configurationChanging || !activity.isWindowLaidOut())

            // Any of these conditions defers `onLayout` to a pre-draw listener. The listeners are
            // kept only as weak references in the watcher.
            if (bottomSheetWithoutWindow || !view.isLaidOutWithSize || fragment != null && !fragment.isAlive || itemView.parent == null) {
                val layoutCompleted = LayoutWatcher(1)

                val layoutListener = LaidOutPreDrawListener(view, layoutCompleted, onLayout, itemView, fragment)
                val attachListener = AttachStateListener(layoutCompleted)

                with(layoutCompleted) {
                    preDrawRef = WeakReference(layoutListener)
                    attachRef = WeakReference(attachListener)
                    view.viewTreeObserver?.addOnPreDrawListener(layoutListener)
                    view.addOnAttachStateChangeListener(attachListener)
                }
            } else {
               // The view is already measured and attached, so the callback runs synchronously.
               onLayout(view)
            }
        }
    }

    fun setClickAction(view: View, action: (position :Int) -> Unit) {
        view.setOnClickListener {
            validPosition?.let { action(it) }
        }
    }

    /** A tap on this view of the row runs [action] with the row's position ([setClickAction]) */
    @JvmName("setClickActionOn")
    fun View.setClickAction(action: (position: Int) -> Unit) = setClickAction(this, action)

    fun dispatchItemClick(view: View, longClick: Boolean) = validPosition?.let { position ->
        if (longClick)
            recycler!!.onItemLongClick(view, position)
        else
            recycler!!.onItemClick(view, position)
    }

    val itemPosition: Int
        get() {
            // A negative value is returned unchanged when there is no adapter position.
            var pos = adapterPosition
            if (pos > -1 && recycler != null) {
                pos = recycler!!.toItemPosition(pos)
            }
            return pos
        }

    open fun onPreBind(position: Int, item: T) {}

    abstract fun bind(position: Int, item: T)

    open fun onRecycled() {}

    open fun onDetached() {
        detach()
    }

    /** The row left the list's window ([onDetached]); for rows that let go of what they show */
    open fun detach() {}

    /** The row came into the list's window ([onAttach]); for rows that show something of their own */
    open fun attach() {}

    /** Runs [onLayout] on this view once it is laid out in the list ([whenLaidOutInRecycler]) */
    fun <V : View> V.onLaidOutInRecycler(onLayout: V.() -> Unit) = whenLaidOutInRecycler(this, onLayout)

    /** Same as [onLaidOutInRecycler] */
    @JvmName("whenLaidOutInRecyclerOn")
    fun <V : View> V.whenLaidOutInRecycler(onLayout: V.() -> Unit) = whenLaidOutInRecycler(this, onLayout)

    open fun onPosition(position: Int) {}

    /** The row was attached to the list's window ([RecyclerAdapter.onViewAttachedToWindow]) */
    open fun onAttach() {
        attach()
    }

    /** The row is recycled: it no longer shows its item ([ItemViewHolder.recycle]) */
    open fun onRecycle() {}

    /** A tap on [view] of the row runs [action] with the row's position ([setClickAction]) */
    fun setOnItemClick(view: View, action: (position: Int) -> Unit) = setClickAction(view, action)

    /** Whether the row may be picked up and dragged elsewhere: it shows an item (not a header or the empty row) */
    open val draggable: Boolean
        get() = boundPosition != null

    override fun onClick(view: View) {
        dispatchItemClick(view, false)
    }

    override fun onLongClick(view: View): Boolean {
        dispatchItemClick(view, true)
        // Returning true consumes the event, so no click follows the long click.
        return true
    }

    @Suppress("UNCHECKED_CAST")
    fun <C : RecyclerViewHolder<T>> loadFile(
        file: File?,
        target: ImageView,
        extra: Any? = null,
        caller: C = this as C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        onResult: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadFile(file, target, null, extra, caller, modification, onResult)
    }

    @Suppress("UNCHECKED_CAST")
    fun <C : RecyclerViewHolder<T>> loadUrl(
        url: String?,
        target: ImageView,
        extra: Any? = null,
        caller: C = this as C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        onResult: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadUrl(url, target, null, extra, caller, modification, onResult)
    }

    @Suppress("UNCHECKED_CAST")
    fun <C : RecyclerViewHolder<T>> loadPath(
        path: String,
        target: ImageView,
        version: Long = 0,
        extra: Any? = null,
        caller: C = this as C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        onResult: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadPath(path, target, null, version, extra, caller, modification, onResult)
    }

    @Suppress("UNCHECKED_CAST")
    fun <C : RecyclerViewHolder<T>> loadImage(
        resource: Int,
        target: ImageView,
        extra: Any? = null,
        caller: C = this as C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        onResult: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadImage(resource, target, null, extra, caller, modification, onResult)
    }

    fun runAtPosition(position: Int = this.itemPosition, onLayout: () -> Unit) {
        recycler?.let {
            val fragment = it.getFragment()
            if (fragment == null || fragment.isAlive) {
                it.recyclerView.onLaidOutWithFragment(it.getFragment()) {
                    // The position is captured at call time. If the holder is rebound to another
                    // item before layout, the action is skipped.
                    if (position == this@RecyclerViewHolder.itemPosition)
                        onLayout.invoke()
                }
            }
        }
    }

    /** The position of the item the row shows now ([itemPosition]); -1 while it shows none */
    fun currentPosition(): Int = itemPosition

    /** The position of the item the row was bound to; null while it shows none */
    var boundPosition: Int? = null

    /** The position of the row's item in the list's items, while it shows one ([validPosition]) */
    fun dataPosition(): Int? = validPosition
}
