package com.dorderio.core.fragment

/**
 * A top-level screen showing a list: a [RecyclerFragment] whose list lifts the app bar (and shows
 * the list shadow) while it is scrolled.
 */
abstract class RecyclerScreenFragment<T> : RecyclerFragment<T>() {

    override val liftsAppBarOnScroll: Boolean
        get() = true

    /** The screen's layout ([layoutId]); it holds the list "rv" */
    open val layout: Int
        get() = recyclerViewLayoutResourceId

    /** Same as [layout] */
    open val recyclerViewLayoutResourceId: Int
        get() = com.dorderio.flyers.R.layout.fragment_list

    override val layoutId: Int
        get() = layout

    /** Whether the list is busy (loading, or being changed by the user) */
    open val isBusy: Boolean
        get() = isLoading

    /** Whether the user may pull the list to refresh it */
    open val swipeToRefresh: Boolean
        get() = true

    /** Sets the screen's own views up, once the list is set up */
    open fun setUpViews(savedInstanceState: android.os.Bundle?) {}

    /** The screen's name in analytics, and as the "from" of the jobs it starts */
    open val screenName: String
        get() = javaClass.simpleName

    /** Whether the screen is shown under its activity's toolbar */
    open val showsToolbar: Boolean
        get() = true

    /** Whether the list can be refreshed at all: pulled, or on resume once its data is old */
    open val supportsRefresh: Boolean
        get() = true

    /** How old the list's data may get before it is refreshed on resume; null for the app's default age */
    open val refreshIntervalMs: Long?
        get() = null

    /** The items of a screen that knows them by itself; empty for a screen that fetches them */
    open fun getDefaultItems(): List<T> = emptyList()

    /** The items to show at once: the screen's own ([getDefaultItems]), or null to fetch them */
    override fun createItems(): List<T>? = getDefaultItems().takeIf { it.isNotEmpty() }

    /** True when the list is refreshed on resume: it supports refreshing and its data is older than [refreshIntervalMs] */
    override val needsRefresh: Boolean
        get() = supportsRefresh &&
            (refreshIntervalMs?.let { System.currentTimeMillis() > getDataAge() + it } ?: isDataTooOld())

    /** Sets the screen's views up once they and the list exist (after [setUpViews]) */
    open fun onViewsCreated(savedInstanceState: android.os.Bundle?) {}

    override fun onCreateView(savedInstanceState: android.os.Bundle?) {
        super.onCreateView(savedInstanceState)
        isRefreshEnabled = swipeToRefresh && supportsRefresh
        setUpViews(savedInstanceState)
        onViewsCreated(savedInstanceState)
    }

    /** The screen became visible to the user, or stopped being so ([onUserVisibilityChanged]) */
    open fun onVisibilityChanged(isVisibleToUser: Boolean) {}

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        onVisibilityChanged(visible)
    }

    /** The key that tells this screen's events and state from those of other screens of its kind: its class and [dataKey] */
    open val instanceKey: String
        get() = "${javaClass.simpleName}_$dataKey"

    /** Whether the list may be padded to stay clear of the system bars */
    open val allowInsetRecyclerView: Boolean
        get() = true

    /** Whether the data stored under [dataKey] is what this screen shows, so that changes to it reach the screen */
    open fun acceptsDataKey(dataKey: String): Boolean = dataKey == this.dataKey

    /** Drops the data the screen keeps of its own, when that data is cleared */
    open fun clearData() {}

    /** The view holding the screen's content, the list among it: the screen's view unless it says */
    open val contentView: android.view.View?
        get() = view

    /** The screen is shown to the user: the list lifts the app bar while scrolled */
    open fun onShown() {
        if (view != null)
            addLiftOnScroll()
    }

    /** Gives the rows of [viewType] a pool of recycled rows of their own ([setMaxRecycledViews]) */
    fun configureViewType(viewType: Int) {
        setMaxRecycledViews(viewType)
    }

    /** Same as [BaseViewHolder], under the name some lists use */
    abstract inner class RecyclerItemHolder(itemView: android.view.View, clickable: Boolean) : BaseViewHolder(itemView, clickable)

    /** A row of the list; a clickable row passes its taps to onItemClick */
    abstract inner class BaseViewHolder(itemView: android.view.View, clickable: Boolean) : ItemViewHolder(itemView, clickable) {

        /** Loads the drawable resource [resourceId] into [target] (see [loadUrl]) */
        @Suppress("UNCHECKED_CAST")
        fun <C : com.dorderio.core.base.recycler.RecyclerViewHolder<T>> loadDrawable(
            resourceId: Int,
            target: android.widget.ImageView,
            extra: Any? = null,
            caller: C = this as C,
            modification: com.dorderio.core.base.recycler.Recycler<T>.(com.squareup.picasso.RequestCreator) -> Unit,
            onResult: (C.(Boolean) -> Unit)? = null
        ) {
            recycler?.loadImage(resourceId, target, null, extra, caller, modification, onResult)
        }
    }
}
