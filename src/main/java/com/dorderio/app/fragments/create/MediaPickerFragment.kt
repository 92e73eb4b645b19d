package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.paginationData
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.base.recycler.RecyclerViewHolder as RowHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.showProgressDialog
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator

/**
 * A page of a media picker (the screens of PhotoPickerActivity, VideoPickerActivity and
 * AudioPickerActivity, and the editor's pull-out pickers): a grid of [Media] from one source — the
 * device, the stock marketplace, the user's uploads, Facebook, Instagram — loaded a page at a time,
 * from which the user picks one. The pick is announced as "cmdMediaSelected" (with the brand kit
 * the picker fills as data, the media and the picking flow), and a picker activity closes with it.
 *
 * The picker reads its arguments: "argMediaPickingFlow" (the flow's name), "argBrandKitContext"
 * (an ordinal, -1 for none), "argOfferSeparateGifOption", "argDisableOnlineOptions" and
 * "argOfferVideoTransitions".
 *
 * Paid stock media are never picked as they are: without a licence ([Media.asset]) or a
 * subscription covering them they go to the licence payment ([MediaLicensePaymentActivity]).
 *
 * The pickers name several members differently: each name is here, and the names of one thing
 * lead to the same code ([appendAll] and [replaceMedia], [addAllItems], [appendMedia] and
 * [addItems], [refreshFinished], [notifyLoaded], [onRefreshFinished] and [fetchComplete] …).
 */
abstract class MediaPickerFragment : RecyclerScreenFragment<Media>() {

    //region Arguments

    /** The flow the picker serves; Java callers read the field */
    @JvmField
    var flow: MediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE

    /** The flow the picker serves */
    val pickingFlow: MediaPickingFlow
        get() = flow

    /** The brand kit the picked media go to, if any */
    var brandKitContext: BrandKitContext? = null

    /** Whether GIFs are offered apart from videos */
    val offersSeparateGifOption: Boolean
        get() = arguments?.getBoolean("argOfferSeparateGifOption") == true

    /** Whether the online sources are left out */
    val onlineOptionsDisabled: Boolean
        get() = arguments?.getBoolean("argDisableOnlineOptions") == true

    /** Whether videos may be picked as transitions */
    val offersVideoTransitions: Boolean
        get() = arguments?.getBoolean("argOfferVideoTransitions") == true

    /** Whether the picker is a page of the editor's element picker */
    val isElementPicker: Boolean
        get() = parentScreen?.screen?.name?.contains("ELEMENT_PICKER") == true

    /** Whether the brand kit's licences stand for the licence of paid items (library flows) */
    val hasLicense: Boolean
        get() = brandKitContext?.isForLibrary() == true

    //endregion

    //region State

    /** The media picked so far */
    val selectedMedia: MutableList<Media> = ArrayList()

    /** The media listed */
    val mediaItems: List<Media>
        get() = items

    /** Same as [mediaItems] */
    override val listItems: List<Media>
        get() = items

    /** The activity the picker is shown in */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    /** Whether the picker is shown to the user */
    val isUserVisible: Boolean
        get() = userVisible

    /** Whether the list shows nothing ([isEmpty]) */
    val isEmpty: Boolean
        @JvmName("isListEmpty") get() = isEmpty()

    /** Whether the list neither loads nor refreshes ([isIdle]) */
    @JvmName("isIdleNow")
    fun isIdle(): Boolean = isIdle

    /** Whether the screen is in landscape ([isLandscape]) */
    @JvmName("isLandscapeNow")
    fun isLandscape(): Boolean = isLandscape

    /** The visibility of the list */
    var listVisibility: Int
        get() = view?.findViewById<View>(R.id.rv)?.visibility ?: View.GONE
        set(value) {
            view?.findViewById<View>(R.id.rv)?.visibility = value
        }

    /** The host's floating action button, where it has one */
    val fab: View?
        get() = view?.findViewById(R.id.fab) ?: activity?.findViewById(R.id.fab)

    //endregion

    //region Layout

    /** The picker's layout: the list "rv", maybe with its refresh "srl" and more */
    open val layoutResId: Int
        get() = R.layout.fragment_list

    override val layoutId: Int
        get() = layoutResId

    /** Whether the list shows rows rather than tiles: audio files */
    open val isListLayout: Boolean
        get() = pickingFlow.a()

    /** Whether the list shows tiles */
    open val isGridLayout: Boolean
        get() = !isListLayout

    override val spanCount: Int
        get() = if (isListLayout) 1 else (if (isTablet) 5 else 3) + if (isLandscape) 1 else 0

    /** Whether tiles use the larger thumbnails */
    val thumbVersionType: Boolean
        get() = isTablet

    /** Whether the screen's own search bar shows above the list */
    open val isSearchBarVisible: Boolean
        get() = false

    /** The space kept above the list for a header laid over it; none here */
    open val headerHeight: Int
        get() = 0

    /** The padding above the list ([headerHeight]) */
    open fun getTopOffset(): Int = headerHeight

    /** The title of the screen, which also keys its results ([cacheKey]) */
    open val screenTitle: String
        get() = screen?.name ?: javaClass.simpleName

    /** The layout of the rows of [viewType]: progress rows for headers and footers, tiles else */
    override fun getItemLayout(viewType: Int): Int = when (viewType) {
        Recycler.VIEW_TYPE_HEADER, Recycler.VIEW_TYPE_FOOTER -> R.layout.progress_pagination
        else -> R.layout.item_image_option
    }

    override fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    /** Makes the holder of a row of [viewType] */
    override fun onCreateViewHolder(root: View, viewType: Int): RecyclerViewHolder<Media> = when {
        viewType < Recycler.VIEW_TYPE_EMPTY -> EmptyViewHolder(root)
        viewType == Recycler.VIEW_TYPE_HEADER || viewType == Recycler.VIEW_TYPE_FOOTER -> ProgressRowViewHolder(root)
        else -> ViewHolder(root)
    }

    @Suppress("UNCHECKED_CAST")
    override fun createViewHolder(v: View, viewType: Int): RowHolder<Media> = onCreateViewHolder(v, viewType) as RowHolder<Media>

    @Suppress("UNCHECKED_CAST")
    override fun createHeaderViewHolder(v: View, viewType: Int): RowHolder<Media> = onCreateViewHolder(v, viewType) as RowHolder<Media>

    /** The list's adapter; rows of the empty types below the standard one come from [createViewHolder] */
    override fun createAdapter(): RecyclerView.Adapter<RowHolder<Media>> = MediaAdapter(this, RecyclerAdapter(this))

    /** Sets the list up; the pickers add to it */
    override fun initView(savedInstanceState: Bundle?) {
        val list = recyclerView
        list.clipToPadding = false
        list.setPadding(list.paddingLeft, getTopOffset(), list.paddingRight, list.paddingBottom)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0)
                    checkForNewPage()
            }
        })
    }

    /** Same as [initView], for the pickers calling it so */
    open fun initViews(savedInstanceState: Bundle?) {}

    /** The picker's views are set up */
    override fun onCreateView(savedInstanceState: Bundle?) {}

    /** The picker's views are set up, after [onCreateView] */
    override fun onViewCreated(savedInstanceState: Bundle?) {}

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        initView(savedInstanceState)
        initViews(savedInstanceState)
        onCreateView(savedInstanceState)
        onViewCreated(savedInstanceState)
    }

    private val viewCache = HashMap<Int, View?>()

    /** The view [id] of the picker's layout, looked up once; null while it has no view */
    open fun findCachedFragmentView(id: Int): View? {
        val root = view ?: return null
        return viewCache[id] ?: root.findViewById<View>(id).also { viewCache[id] = it }
    }

    /** Forgets the views [findCachedFragmentView] keeps */
    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /** Adds [fragment] as a child screen in the view [containerId] */
    fun addChildFragment(fragment: ScreenFragment, containerId: Int, transition: Transition?, addToBackStack: Boolean, setAsChildScreen: Boolean) =
        replaceChildScreen(fragment, containerId, transition, addToBackStack, setAsChildScreen)

    //endregion

    //region Empty state

    /** The message shown when the list is empty; 0 for none */
    open val emptyMessageResId: Int
        get() = 0

    /** Same as [emptyMessageResId] */
    open val emptyMessageRes: Int
        get() = emptyMessageResId

    /** Why the list is empty, when the user has to sign in to the source; "" otherwise */
    open fun getSignInMessage(): String = ""

    /** What a signed-out user is asked to sign in for; null for nothing */
    open fun getSignInPrompt(): String? = null

    /** The text shown when the list is empty */
    open val emptyMessage: String
        get() = getSignInMessage().ifEmpty {
            getSignInPrompt()?.takeIf { !isLoggedIn() }
                ?: emptyMessageRes.takeIf { it != 0 }?.let { getString(it) }
                ?: ""
        }

    override val emptyText: String
        get() = emptyMessage

    /** Whether the empty state may show now (nothing is loading) */
    open fun canShowEmptyState(): Boolean = isIdle

    /** Whether the list is empty in a way worth telling */
    open val isEmptyStateVisible: Boolean
        get() = isEmpty()

    override val emptyItemEnabled: Boolean
        get() = isEmptyStateVisible && canShowEmptyState()

    /** The search hint the picker asks its host for; "" for the host's own */
    open fun getSearchHint(): String = ""

    //endregion

    //region Loading

    /** The key the results are kept under: the screen's ([screenTitle]) */
    open val cacheKey: String
        get() = screenTitle

    override val dataKey: String
        get() = cacheKey

    /** The media kept for [cacheKey], shown before (or instead of) loading */
    open fun getCachedMedia(): List<Media> = Cache.mediaByKey[cacheKey].orEmpty()

    override val cache: List<Media>
        get() = getCachedMedia()

    /** Whether the list loads a page at a time */
    open fun hasPaginationEnabled(): Boolean = true

    override fun fetchItems() {
        setLoading(true)
        if (isEmpty())
            setLoadingState(View.VISIBLE)
        notifyDataSetChanged()
        fetchItems(true)
    }

    /**
     * Loads the first page ([refresh]) or the next one; the pickers of a source load it and then
     * end with [refreshFinished].
     */
    override fun fetchItems(refresh: Boolean) {
        onPageLoadStarted(!refresh)
        if (refresh)
            loadFirstPage()
        else
            refreshFinished()
    }

    /** A page starts to load; [append] when it follows the ones shown */
    open fun onPageLoadStarted(append: Boolean) {}

    /** Loads the first page: the media kept ([getCachedMedia]) */
    override fun loadFirstPage() {
        reloadItems()
    }

    /** Loads the next page, when the list pages and has more */
    fun loadNextPage() {
        if (isLoading || isDestroyed)
            return
        setLoading(true)
        fetchItems(false)
    }

    /** Loads the next page once the list is scrolled near its end */
    fun checkForNewPage() {
        if (isDestroyed || isLoading || !hasPaginationEnabled() || !paginationData.hasMore || items.isEmpty())
            return
        if (lastVisiblePosition >= getViewPosition(items.size - 1) - spanCount * 2)
            loadNextPage()
    }

    /** Shows the media kept again and ends the refresh */
    override fun reloadItems() {
        refreshAdapter()
        refreshFinished()
    }

    /** Shows the media kept ([getCachedMedia]) in place of the list */
    override fun refreshAdapter() {
        setItems(getCachedMedia())
    }

    /** Shows that the first page loads ([View.VISIBLE]) or not ([View.GONE]) */
    open fun setLoadingState(visibility: Int) {
        setProgress(visibility)
    }

    /** Refreshes the list now: the first page is loaded again */
    fun startRefreshing() {
        setRefreshing(true)
    }

    /** Loads the first page again, from the source */
    override fun refreshFromNetwork() {
        startRefreshing()
        updateDataAge(age = 0L)
        fetchItems()
    }

    /** Empties the list and shows its state again */
    fun recreateList() {
        setItems(emptyList())
        notifyDataSetChanged()
    }

    /** The loading ended: the list and its empty state show what there is */
    fun refreshFinished() {
        setLoading(false)
        setLoadingState(View.GONE)
        if (!isDestroyed) {
            completeRefresh()
            notifyDataSetChanged()
        }
    }

    /** Same as [refreshFinished] */
    fun notifyLoaded() = refreshFinished()

    /** Same as [refreshFinished] */
    fun onRefreshFinished() = refreshFinished()

    /** Same as [refreshFinished] */
    fun fetchComplete() = refreshFinished()

    /** The results kept under [dataKey] are new */
    fun markRefreshed(dataKey: String) {
        updateDataAge(dataKey)
    }

    /** Shows [media] in place of the list */
    open fun appendAll(media: Collection<Media>) {
        setItems(media)
    }

    /** Same as [appendAll] */
    fun replaceMedia(media: Collection<Media>) = appendAll(media)

    /** Adds [media] after the media listed */
    fun addAllItems(media: Collection<Media>) {
        addAll(media)
    }

    /** Same as [addAllItems] */
    fun appendMedia(media: Collection<Media>) = addAllItems(media)

    /** Same as [addAllItems] */
    override fun addItems(items: Collection<Media>) = addAllItems(items)

    /** Redraws the rows */
    fun invalidate() {
        notifyDataSetChanged()
    }

    //endregion

    //region Picking

    /** The view position of the item at [index] */
    override fun toAdapterPosition(index: Int): Int = getViewPosition(index)

    /** Redraws the row of the item at [index] */
    fun notifyItemChangedAt(index: Int) {
        if (index in items.indices)
            notifyItemChanged(index)
    }

    /** The row at the view [position] became the active one: it is drawn again */
    open fun onItemSelected(position: Int) {
        notifyViewChanged(position)
    }

    /** Clears what the rows show of a pick in progress */
    fun resetItemState() {
        for ((index, media) in items.withIndex())
            if (media.selected) {
                media.selected = false
                notifyItemChanged(index)
            }
    }

    override fun onItemClick(v: View, position: Int) {
        if (position in items.indices)
            onItemClick(items[position], v, position)
    }

    /** [item] at [position] was tapped */
    open fun onItemClick(item: Media, v: View, position: Int) {
        onMediaClick(item, v, position)
    }

    /** [item] at [position] was tapped: it is picked ([selectMedia]) */
    open fun onMediaClick(item: Media, v: View, position: Int) {
        selectMedia(item, v, position)
    }

    /**
     * Picks [media]: announces it ("cmdMediaSelected") and closes a picker activity. Paid media
     * without a licence or a subscription covering them go to the licence payment instead.
     */
    open fun selectMedia(media: Media, v: View?, position: Int) {
        if (media.paid && media.asset == null && !media.includedInSubscription) {
            startLicensePayment(media, position)
            return
        }

        media.selected = true
        if (media !in selectedMedia)
            selectedMedia += media

        Event("cmdMediaSelected", null, 0, null, brandKitContext, null, null, media, pickingFlow, false).post(0L)

        (activity as? MediaPickerActivity)?.finish()
    }

    /** Asks for the licence of [media] (shown at [position]) to be paid for */
    private fun startLicensePayment(media: Media, position: Int) {
        val host = activity ?: return
        val intent = Intent(host, MediaLicensePaymentActivity::class.java)
            .putExtra("item", media.copyOnlyData())
            .putExtra("argBrandKitContext", brandKitContext?.ordinal ?: -1)
            .putExtra("argMediaPickingFlow", pickingFlow.name)
            .putExtra("argTransitionName", "${cacheKey}_$position")
        startActivityForResult(intent, LICENSE_PAYMENT_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LICENSE_PAYMENT_REQUEST && resultCode == Activity.RESULT_OK)
            refresh()
    }

    //endregion

    //region Lifecycle and events

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getString("argMediaPickingFlow")?.let { name ->
            MediaPickingFlow.values().firstOrNull { it.name == name }?.let { flow = it }
        }
        val contextOrdinal = arguments?.getInt("argBrandKitContext", -1) ?: -1
        brandKitContext = BrandKitContext.values().getOrNull(contextOrdinal)
        registerToEventBus()
    }

    override fun onDestroy() {
        unregisterFromEventBus()
        super.onDestroy()
    }

    /** Hears the app's events while the picker exists: licences bought elsewhere show on the tiles */
    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyOwnedLicensesChanged" -> if (!isDestroyed) invalidate()
        }
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        if (visible) {
            val host = activity as? OnlineSearchBox
            if (isSearchBarVisible)
                host?.browseView?.visibility = View.VISIBLE
            getSearchHint().takeIf { it.isNotEmpty() }?.let { host?.searchField?.hint = it }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A permission just granted lets the source be read: the list loads again
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED })
            refresh()
    }

    /** Shows that [message] is being done, until [dismissDialog] */
    fun showProgressDialog(@StringRes message: Int) {
        dismissDialog()
        progressDialog = context?.showProgressDialog(message)
    }

    /** Back goes to the picker first; true if it went back */
    open fun onBackPressed(): Boolean = false

    override fun handleBackPressed(): Boolean = super.handleBackPressed() || onBackPressed()

    //endregion

    //region Rows

    /** A tile of a picture, loaded by [MediaPickerBindAction] */
    open inner class ViewHolder(view: View) : ItemViewHolder(view, true) {
        val mediaPicker: MediaPickerFragment
            get() = this@MediaPickerFragment

        val ivImage: ImageView = view.findViewById(R.id.ivImage)

        /** The position of the item the tile shows now */
        val currentPosition: Int
            get() = itemPosition

        override fun bind(position: Int, item: Media) {
            itemView.isActivated = item.selected
            MediaPickerBindAction(this, item, position)()
        }

        /**
         * Loads the picture at [url] into [target]; [onImageRequest] adjusts the request and
         * [onLoaded] hears, on [owner], whether it loaded.
         */
        fun loadImageInto(
            url: String?,
            target: ImageView,
            owner: ViewHolder = this,
            onImageRequest: Recycler<Media>.(RequestCreator) -> Unit = {},
            onLoaded: ViewHolder.(Boolean) -> Unit
        ) {
            recycler?.loadImage(url, target, progress = null, tag = null, caller = owner, modification = onImageRequest, callback = onLoaded)
        }

        override fun recycle() {
            super.recycle()
            recycler?.onRecycled(ivImage)
        }
    }

    /** The row shown when the list is empty, with its own text ([updateText]) */
    open inner class EmptyViewHolder(v: View) : ItemViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.tvEmpty) ?: v as TextView

        /** Shows why the list is empty */
        open fun updateText() {
            textView.text = emptyText.ifEmpty { if (emptyTextRes != 0) getString(emptyTextRes) else "" }
        }

        override fun onPosition(position: Int) {
            updateText()
        }
    }

    /** A row showing that more loads */
    inner class ProgressRowViewHolder(v: View) : ItemViewHolder(v)

    //endregion

    /**
     * The adapter of the list: [RecyclerAdapter], but the rows of the empty view types below the
     * standard one ([Recycler.VIEW_TYPE_EMPTY]) are the picker's own ([createViewHolder]).
     */
    private class MediaAdapter(
        private val picker: MediaPickerFragment,
        private val adapter: RecyclerAdapter<Media>
    ) : RecyclerView.Adapter<RowHolder<Media>>() {

        override fun getItemCount(): Int = adapter.itemCount

        override fun getItemViewType(position: Int): Int = adapter.getItemViewType(position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder<Media> =
            if (viewType < Recycler.VIEW_TYPE_EMPTY)
                picker.createViewHolder(picker.inflater.inflate(picker.emptyLayoutId, parent, false), viewType)
            else
                adapter.onCreateViewHolder(parent, viewType)

        override fun onBindViewHolder(holder: RowHolder<Media>, position: Int) = adapter.onBindViewHolder(holder, position)

        override fun onViewRecycled(holder: RowHolder<Media>) = adapter.onViewRecycled(holder)

        override fun onViewDetachedFromWindow(holder: RowHolder<Media>) = adapter.onViewDetachedFromWindow(holder)
    }

    companion object {
        /** The request code of the licence payment */
        const val LICENSE_PAYMENT_REQUEST = 4122
    }
}

/** Stops loading into [image], which is recycled, and clears it */
internal fun Recycler<*>.onRecycled(image: ImageView) {
    cancelImageLoad(image)
    image.setImageDrawable(null)
}
