package com.dorderio.app.fragments.library

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.Event
import com.dorderio.app.model.getFolders
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isOnline
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.flyers.R
import org.json.JSONObject

/**
 * A list of one kind of item of a brand kit ([assetType]): the kit of [brandKitContext], in the
 * folder [currentFolderId] for the kinds kept in folders. The list shows what the kit's cache
 * holds (see [BrandKitContext]) and loads it from the server on a refresh; items are added,
 * renamed, changed, moved and removed on the server first, and in the cache and the list when the
 * server has taken the change. In a picking context (see [isPicking]) a tap hands the item over.
 *
 * Each screen names its kind by [assetType] or [elementType], and makes its items from the
 * server's JSON ([parseItem]).
 */
abstract class BrandKitElements<T : BrandKitAsset> : RecyclerScreenFragment<T>() {

    // region Kind and context

    /** Whose kit this is and what for; screens get it as "argBrandKitContext". */
    var brandKitContext: BrandKitContext = BrandKitContext.defaultContext()

    /** The kind of item listed; each screen names it here or by [elementType]. */
    open val assetType: BrandKitAssetType get() = elementType

    /** The kind of item listed; see [assetType]. */
    open val elementType: BrandKitAssetType get() = assetType

    /** The media picking flows that add items to this list (the upload buttons). */
    open val mediaPickingFlows: List<MediaPickingFlow> get() = emptyList()

    /** Whether the user may change the kit here: its owner, in a context that isn't for picking into a design. */
    open var canEdit: Boolean = true

    /** Whether the list is in its editing mode, where taps open the items' menus. */
    var editMode: Boolean = false

    /** Whether a tap hands the item over to the screen that asked for one (the editor or the setup). */
    open val isPicking: Boolean get() = brandKitContext.isEditor || brandKitContext.isSelection

    /** Whether a tap picks the item into the design; see [isPicking]. */
    open val pickingFlow: Boolean get() = isPicking

    /** What the list is filtered by; empty for no filter. */
    var searchQuery: String = ""

    /** Whether this text holds the [searchQuery], ignoring case. */
    val String?.matchesQuery: Boolean
        get() = this != null && contains(searchQuery, ignoreCase = true)

    /** Whether this text holds the [searchQuery]; see [matchesQuery]. */
    fun matchesQuery(text: String?): Boolean = text.matchesQuery

    /** Whether the screen is the one the user sees. */
    val visibleToUser: Boolean get() = userVisible && isResumed

    /** Whether the list is unfiltered. */
    open fun isQueryEmpty(): Boolean = searchQuery.isEmpty()

    /** Whether the items' content is edited in place (rather than only their names). */
    open val isEditable: Boolean get() = canEdit && brandKitContext.hasEditableContent()

    /** Whether the user may drag the items into another order. */
    open val isReorderable: Boolean get() = canEdit && editMode && searchQuery.isEmpty()

    /** How many columns the list has. */
    override val columnCount: Int get() = 1

    override val spanCount: Int get() = columnCount

    /** Whether the list may add items (besides the user's rights, see [canAddItems]). */
    open val canAddElements: Boolean get() = true

    /** How many rows stand for an empty list (0: the list shows nothing when empty). */
    open val emptyItemCount: Int get() = 1

    /** The columns of the grid the screen's "add" item spans; 0 when it shows none */
    open val gridSpan: Int get() = if (canAddElements) 1 else 0

    /** True when the screen lays its rows out itself rather than in the grid of its columns */
    open val isCustomLayout: Boolean get() = false

    override val emptyItemEnabled: Boolean get() = emptyItemCount > 0

    /** The layout of the row that stands for an empty list. */
    open val emptyLayout: Int get() = R.layout.item_empty

    override val emptyLayoutId: Int get() = emptyLayout

    /** The view type of the row that stands for an empty list; the types of the items are above it. */
    open val firstItemIndex: Int get() = Recycler.VIEW_TYPE_EMPTY

    override val emptyViewType: Int get() = firstItemIndex

    // endregion

    // region Folders

    /** The folder the list starts in (0: the top level). */
    var rootFolderId: Long = 0L

    /** The folders opened from [rootFolderId], innermost last. */
    val folderStack: MutableList<Long> = ArrayList()

    /** The folder shown. */
    val currentFolderId: Long get() = folderStack.lastOrNull() ?: rootFolderId

    /** Opens the folder [folderId] within the one shown. */
    fun openFolder(folderId: Long) {
        folderStack += folderId
        reloadData()
    }

    /** Goes up one folder; false at the folder the list started in. */
    fun closeFolder(): Boolean {
        if (folderStack.isEmpty()) return false
        folderStack.removeAt(folderStack.size - 1)
        reloadData()
        return true
    }

    // endregion

    // region Items of the kind

    /** The item of [joItem], as the server sends it. */
    open fun parseItem(joItem: JSONObject): BrandKitAsset = assetType.createAsset(joItem, false)

    /** The item of [joItem]; see [parseItem]. */
    @Suppress("UNCHECKED_CAST")
    open fun createItemFromJson(joItem: JSONObject): T = parseItem(joItem) as T

    /** A new item of the kind, not on the server yet. */
    @Suppress("UNCHECKED_CAST")
    open fun newItem(type: String): T = assetType.createAsset(JSONObject().put("type", type).put("data", JSONObject()), false) as T

    /** A copy of [item], whose changes go to the server before [item] takes them. */
    @Suppress("UNCHECKED_CAST")
    open fun copyItem(item: BrandKitAsset): BrandKitAsset = item.clone()

    /** The kit's cached items of the kind in the folder shown; null until loaded ([getCachedItems]). */
    open fun cachedItems(): List<T>? = getCachedItems()

    /** The kit's cached items of the kind in the folder shown; null until loaded. */
    @Suppress("UNCHECKED_CAST")
    override fun getCachedItems(): List<T>? = when (assetType) {
        BrandKitAssetType.COLOR, BrandKitAssetType.PALETTE, BrandKitAssetType.FONT, BrandKitAssetType.CONTENT ->
            kitList()
        else -> kitFolders()?.get(currentFolderId) ?: if (brandKitContext.isLoaded(assetType)) emptyList() else null
    }

    /** Keeps [items] as the kit's items of the kind in the folder shown ([replaceAllItems]); null keeps nothing. */
    open fun setCachedItems(items: List<T>?) {
        if (items != null) replaceAllItems(items)
    }

    /** The kit's list of a kind kept as a list. */
    @Suppress("UNCHECKED_CAST")
    private fun kitList(): MutableList<T>? = when (assetType) {
        BrandKitAssetType.COLOR -> brandKitContext.colorList
        BrandKitAssetType.PALETTE -> brandKitContext.paletteList
        BrandKitAssetType.FONT -> brandKitContext.fontList
        BrandKitAssetType.CONTENT -> brandKitContext.contentList
        else -> null
    } as MutableList<T>?

    /** The kit's items of a kind kept in folders, by folder. */
    @Suppress("UNCHECKED_CAST")
    private fun kitFolders(): android.util.LongSparseArray<List<T>>? = when (assetType) {
        BrandKitAssetType.IMAGE -> com.dorderio.app.model.getImages(brandKitContext)
        BrandKitAssetType.LOGO -> com.dorderio.app.model.getLogos(brandKitContext)
        BrandKitAssetType.ICON -> com.dorderio.app.model.getIcons(brandKitContext)
        BrandKitAssetType.TEXT -> com.dorderio.app.model.getTexts(brandKitContext)
        BrandKitAssetType.FOLDER -> getFolders(brandKitContext)
        else -> null
    } as android.util.LongSparseArray<List<T>>?

    /** The kit's cached items of the folder shown, to change in place; null until loaded. */
    fun currentFolderItems(): MutableList<T>? {
        kitList()?.let { return it }
        val folders = kitFolders() ?: return null
        val list = folders.get(currentFolderId)?.let { it as? MutableList<T> ?: ArrayList(it) } ?: if (brandKitContext.isLoaded(assetType)) ArrayList() else return null
        folders.put(currentFolderId, list)
        return list
    }

    /** The items the list shows: the saved ones of the folder shown that match the [searchQuery]. */
    open fun filteredItems(): List<T>? = savedItems()?.filter { searchQuery.isEmpty() || it.name.matchesQuery }

    /** The kit's items of the folder shown; see [cachedItems]. */
    open fun savedItems(): List<T>? = cachedItems()

    /** Keeps [items] as the kit's items of the folder shown. */
    open fun saveItems(items: List<T?>) = replaceAllItems(items.filterNotNull())

    /** Keeps [list] as the kit's items of the folder shown, in place of what the cache held. */
    open fun replaceAllItems(list: List<T>) {
        val kept = currentFolderItems() ?: return
        if (kept !== list) {
            kept.clear()
            kept.addAll(list)
        }
    }

    /** A copy of [item]; see [copyItem]. */
    @Suppress("UNCHECKED_CAST")
    open fun cloneItem(item: T): T = copyItem(item) as T

    /** A copy of [item], which the changes of the list go through; see [cloneItem]. */
    open fun cloneElement(item: T): T = cloneItem(item)

    /** A new item of the kind, not on the server yet, whose server type is [storageId]; see [newItem]. */
    open fun createItem(storageId: String): T = newItem(storageId)

    /** A new item of the kind, which the list adds; see [createItem]. */
    open fun newElement(type: String): T = createItem(type)

    /** The item of [joItem], which the list reads the server's answers with; see [createItemFromJson]. */
    open fun parseElement(joItem: JSONObject): T = createItemFromJson(joItem)

    /** A new item of the kind named [text]; see [newItem]. */
    open fun createAddItem(text: String?): T = newElement(assetType.toString()).also { it.name = text.orEmpty() }

    // endregion

    // region Loading

    /** Whether the list is fetched page by page ([isPagingEnabled]) */
    open val isPaged: Boolean get() = false

    override val isPagingEnabled: Boolean get() = isPaged

    /** Whether the screen hides the app bar's toolbar */
    open val isToolbarHidden: Boolean get() = false

    /** Whether the list may be searched */
    open val isSearchEnabled: Boolean get() = true

    /** The rows an empty list shows (an add row, say); none by default */
    open val emptyItems: List<T> get() = emptyList()

    /** Whether the data of [dataKey] may be fetched again now */
    open fun canRefresh(dataKey: String): Boolean = !isDestroyed

    /** Whether the items are stale and are fetched again when the screen comes back ([needsRefresh]) */
    open fun needsRefresh(): Boolean = super.needsRefresh

    override val needsRefresh: Boolean get() = needsRefresh()

    /**
     * Forgets the items kept for the folder [index] of the data [dataKey], so that they are
     * fetched again: the folder's cached items and the age of the data.
     */
    open fun removeCachedData(dataKey: String, index: Long) {
        kitFolders()?.remove(index)
        updateDataAge(dataKey, 0L)
    }

    /** The list's views are set up ([onViewCreated]) */
    open fun onViewReady(savedInstanceState: Bundle?) {}

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)
        onViewReady(savedInstanceState)
    }

    override fun fetchItems() = fetchItems(false)

    /**
     * Loads the kit's items of the kind from the server into the cache, then shows them. A list
     * that is loaded already is shown from the cache unless [refresh].
     */
    override fun fetchItems(refresh: Boolean) {
        if (!refresh && cachedItems() != null) {
            reloadData()
            finishLoading()
            return
        }

        brandKitContext.fetchAssets(assetType, activity) { success ->
            if (success)
                reloadData()
            else
                handleFetchError()

            finishLoading()
        }
    }

    /** Shows the cached items again. */
    override fun reloadData() = filterItems(savedItems())

    /** Shows those of [collection] that match the [searchQuery]. */
    open fun filterItems(collection: Collection<T>?) {
        val shown = collection?.filter { searchQuery.isEmpty() || it.name.matchesQuery }
        setItems(shown)
        updateEmptyState()
    }

    /** Filters the list by [query]; see [searchQuery]. */
    fun applySearch(query: String) {
        searchQuery = query
        reloadData()
    }

    /** Loads the kit's items anew; see [fetchItems]. */
    fun revalidate() = fetchItems(true)

    /** Shows the cached items again; see [reloadData]. */
    fun refreshList() = reloadData()

    /** Shows the cached items again; see [reloadData]. */
    override fun refreshAdapter() = reloadData()

    /** Shows the cached items again; see [reloadData]. */
    fun refreshItems() = reloadData()

    /** Ends the loading state of the list; see [finishLoading]. */
    fun finishRefreshing() = finishLoading()

    /** Shows or hides the empty view as the list is empty or not. */
    fun updateEmptyState() {
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Shows the list as empty. */
    override fun showEmpty() {
        setItems(emptyList())
        updateEmptyState()
        finishLoading()
    }

    /** Tells the user the kit could not be loaded, when the screen is the one they see. */
    fun handleFetchError() {
        if (visibleToUser)
            showAccessError(true)
    }

    // endregion

    // region Progress and errors

    /** Shows that a change is being saved. */
    fun showProgress() {
        setLoading(true)
        setRefreshing(true)
    }

    /** Ends showing that a change is being saved. */
    override fun hideProgress() {
        setLoading(false)
        setRefreshing(false)
    }

    /** Shows that a change is being saved; see [showProgress]. */
    fun showLoading() = showProgress()

    /**
     * Tells the user the brand kit could not be reached (asking them to check their connection
     * when offline). Unless [always], only when the screen is the one they see.
     */
    fun showAccessError(always: Boolean) {
        val activity = activity ?: return
        if (!always && !visibleToUser) return
        val message = getString(R.string.could_not_access_your_brand_kit) + "\n" +
            getString(if (isOnline(activity)) R.string.please_try_again_soon else R.string.please_check_your_connection)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /** Tells the user the change could not be saved; see [showAccessError]. */
    fun handleError(always: Boolean) {
        hideProgress()
        showAccessError(always)
    }

    // endregion

    // region Access

    /**
     * Whether the user may use the brand kit (it is part of their plan); tells them otherwise.
     * [highlight] is whether they are using an item (rather than changing the kit), [feature]
     * names what they tried.
     */
    open fun checkAccess(highlight: Boolean = false, feature: String? = null): Boolean {
        if (!isLoggedIn || !isUsageAllowed()) {
            activity?.let { Toast.makeText(it, R.string.upgrade_now_to_unlock_brand_kit, Toast.LENGTH_LONG).show() }
            return false
        }
        return true
    }

    /** Whether the brand kit is part of the user's plan. */
    open fun isUsageAllowed(): Boolean = isLibraryUnlocked

    /** Whether the user may use the brand kit; see [checkAccess]. */
    fun ensureAccess(highlight: Boolean, feature: String? = null): Boolean = checkAccess(highlight, feature)

    /** Whether the user may change the kit here and may use it; see [checkAccess]. */
    fun canManage(highlight: Boolean = false): Boolean = canEdit && checkAccess(highlight)

    /** Whether the user may change the kit's items here; see [canManage]. */
    fun canEditAssets(highlight: Boolean): Boolean = canManage(highlight)

    /** Whether items may be added here. */
    open fun canAddItems(): Boolean = canEdit && canAddElements && brandKitContext.isEditable()

    // endregion

    // region Changes

    /**
     * Adds [item] to the kit: [configure] gives it its content, the server stores it, and the
     * stored item goes first in the cache of the folder shown and in the list.
     */
    fun addItem(item: T, configure: T.() -> Unit) = addItemRemote(item, currentFolderItems(), {}, configure)

    /** Adds [this] item to the kit with the content [configure] gives it; see [addItem]. */
    fun T.postAddFlow(configure: T.() -> Unit) = addItem(this, configure)

    /**
     * Adds [item] to the kit: [remote] gives it the content the server stores; the stored item
     * then takes what [local] gives it (what only the app keeps), goes first in [list] (a cached
     * list of the kit) and is shown (see [showStoredItem]).
     */
    fun addItemRemote(item: T, list: MutableList<T>?, local: T.() -> Unit, remote: T.() -> Unit) {
        item.remote()
        if (item.folderId == 0L)
            item.folderId = currentFolderId

        showProgress()

        FirestarterK<JSONObject>(
            activity,
            assetType.getEndpoint(brandKitContext.isCompany),
            item.toJson().toRequestBody(),
            brandKitContext.uri,
            callback = AddNewAndUpdateOrAdd2(this, assetType, item) { stored ->
                @Suppress("UNCHECKED_CAST")
                (stored as? T)?.let {
                    it.local()
                    if (list != null && list.none { kept -> kept.id == it.id })
                        list.add(0, it)
                    showStoredItem(it)
                }
            }
        )
    }

    /**
     * Puts [item] (stored on the server already, by another screen or a picker) first in the
     * cache of its folder and shows it.
     */
    open fun addItemLocally(item: T) {
        val list = currentFolderItems()
        if (list != null && item.folderId == currentFolderId) {
            if (list.none { it.id == item.id })
                list.add(0, item)
        } else {
            item.addToContext(brandKitContext, item.folderId, true)
        }
        showStoredItem(item)
    }

    /** Shows [item], just stored, first in the list when it belongs to what the list shows. */
    fun showStoredItem(item: T) {
        if (item.folderId == currentFolderId && (searchQuery.isEmpty() || item.name.matchesQuery) && items.none { it.id == item.id })
            insertItem(0, item)

        updateEmptyState()
        Event("cmdBrandKitItemsUpdated", assetType).post(0L)
    }

    /** Shows [item] at [position] of the list. [animate] is whether the list shows it coming in. */
    fun insertItem(position: Int, item: T, animate: Boolean = true) {
        if (animate) add(position, item) else {
            items.add(position.coerceIn(0, items.size), item)
            notifyDataSetChanged(false)
        }
        onItemsInserted(position, listOf(item))
    }

    /** Shows [newItems] from [position] of the list; see [insertItem]. */
    fun insertItems(position: Int, newItems: Collection<T>, animate: Boolean = true) {
        if (animate) addAll(position, newItems) else {
            items.addAll(position.coerceIn(0, items.size), newItems)
            notifyDataSetChanged(false)
        }
        onItemsInserted(position, newItems)
    }

    /** The list shows [collection], from [position], that it didn't before. */
    open fun onItemsInserted(position: Int, collection: Collection<T>) {
        updateEmptyState()
    }

    /** Shows [item] in place of the one at [index] of the list, and gives that one back. */
    fun replaceItem(index: Int, item: T, animate: Boolean = true): T? =
        if (index in items.indices) set(index, item) else null

    /** Takes [item] out of the list (not out of the kit). */
    fun removeItem(item: T): T? = remove(item)

    /** Shows [newList] as the list. */
    fun submitList(newList: Collection<T>?) = filterItems(newList)

    /** The items the list shows; see [items]. */
    val list: List<T> get() = items

    /**
     * Changes [item] as [change] does: the server takes the changed copy first, and [item]
     * changes when it has. [holder] hears when the request is done.
     */
    fun editItem(item: T, holder: BrandKitElements<*>.ElementViewHolder? = null, change: T.() -> Unit) {
        val copy = cloneElement(item)
        copy.change()

        showProgress()

        FirestarterK<JSONObject>(
            activity,
            "${assetType.getEndpoint(brandKitContext.isCompany)}/${item.id}",
            copy.toJson().toRequestBody(),
            brandKitContext.uri,
            method = MethodType.PATCH
        ) { response ->
            hideProgress()

            if (response.data != null) {
                item.change()
                update(item)
                Event("cmdBrandKitItemsUpdated", assetType).post(0L)
            } else {
                showAccessError(true)
            }

            holder?.onRequestFinished(response.data != null)
        }
    }

    /** Changes [item] as [change] does; see [editItem]. */
    fun updateElement(item: T, change: T.() -> Unit) = editItem(item, null, change)

    /** Changes [item] as [change] does, telling [holder] when done; see [editItem]. */
    @Suppress("UNCHECKED_CAST")
    fun updateItem(item: BrandKitAsset, holder: BrandKitElements<*>.ElementViewHolder?, change: (BrandKitAsset) -> Unit) =
        editItem(item as T, holder) { change(this) }

    /** Shows [item] at [position] in place of the item there, redrawing its row when [notify]; returns the item shown before */
    fun updateItem(position: Int, item: T, notify: Boolean): T {
        val previous = items.set(position, item)
        if (notify)
            updateItem(position)
        return previous
    }

    /** A refresh of the list ended ([onRefreshComplete]) */
    open fun onRefreshFinished() = onRefreshComplete()

    /** Shows [item] again as it is now. */
    fun update(item: T) {
        val position = items.indexOfFirst { it.id == item.id }
        if (position >= 0)
            set(position, item)
    }

    /** Shows the item at [index] (of the list) again. */
    fun refreshItem(index: Int) {
        if (index in items.indices)
            notifyItemChanged(index)
    }

    /** Shows [item] again. */
    open fun refreshItem(item: T) = refreshItem(items.indexOf(item))

    /** The position in the list's view of the item at [index] of the list. */
    fun toPosition(index: Int): Int = getViewPosition(index)

    /** Renames [item] to [name] on the server, then in the kit; see [editItem]. */
    fun renameItem(item: T, name: String, holder: BrandKitElements<*>.ElementViewHolder? = null) = editItem(item, holder) { this.name = name }

    /** Renames the section [item] to [name]; a section is renamed as its items are. */
    @Suppress("UNCHECKED_CAST")
    open fun renameSection(item: BrandKitAsset, holder: BrandKitElements<*>.ElementViewHolder?, name: String) =
        updateSection(item as T, holder as BrandKitElements<T>.ElementViewHolder?, name)

    /** Renames the section [item]; see [renameSection]. */
    open fun updateSection(item: T, holder: ElementViewHolder?, name: String?) = renameItem(item, name.orEmpty(), holder)

    /** Removes the section [item] from the kit; see [deleteItem]. */
    open fun removeSection(item: T) = deleteItem(item)

    /**
     * Lets the user give [item] (shown at [position]) a name, which the server then takes (see
     * [editItem]).
     */
    fun editItemName(item: T, position: Int) {
        val activity = activity ?: return
        val field = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(item.name)
            setSelection(text.length)
        }

        AlertDialog.Builder(activity)
            .setTitle(if (item.name.isEmpty()) R.string.add_name else R.string.edit_name)
            .setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = field.text.toString().trim()
                if (name != item.name)
                    renameItem(item, name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Lets the user name [item]; see [editItemName]. */
    fun editName(item: T, position: Int) = editItemName(item, position)

    /** Removes [item] from the kit: from the server, then from the cache and the list. */
    fun deleteItem(item: T) {
        showProgress()

        FirestarterK<Any>(
            activity,
            "${assetType.getEndpoint(brandKitContext.isCompany)}/${item.id}",
            null,
            brandKitContext.uri,
            method = MethodType.DELETE
        ) { response ->
            hideProgress()

            if (response.code == 204 || response.code == 404) {
                removeItemLocally(item, false)
                Event("cmdBrandKitItemsUpdated", assetType).post(0L)
            } else {
                showAccessError(true)
            }
        }
    }

    /**
     * Takes [item] out of the cache of the folder shown and out of the list. With [keepInList]
     * it stays in the list (for a move that shows it elsewhere).
     */
    fun removeItemLocally(item: T, keepInList: Boolean): T? {
        currentFolderItems()?.removeAll { it.id == item.id }
        val removed = if (!keepInList) removeFirst { it.id == item.id } else null
        updateEmptyState()
        return removed
    }

    /**
     * Moves [item] into the folder [folderId] on the server, then in the cache: it leaves the
     * folder shown.
     */
    fun moveItem(item: T, folderId: Long, holder: BrandKitElements<*>.ElementViewHolder? = null) {
        val from = currentFolderId
        editItem(item, holder) {
            this.folderId = folderId
            // The list shows the folder it came from, which the item leaves
            if (this === item && folderId != from) {
                removeItemLocally(item, false)
                kitFolders()?.let { folders ->
                    val target = folders.get(folderId)?.let { ArrayList(it) } ?: ArrayList()
                    target.add(0, item)
                    folders.put(folderId, target)
                }
            }
        }
    }

    // endregion

    // region Taps and menus

    /** Hands [item] over in a picking context, opens a folder, or else opens its menu when editing. */
    open fun onItemClick(item: T) {
        when {
            item is BrandKitFolder && assetType != BrandKitAssetType.FOLDER -> openFolder(item.id)
            isPicking -> selectItem(item, null)
            editMode -> showItemMenu(view ?: return, items.indexOf(item))
            else -> selectItem(item, null)
        }
    }

    override fun onItemClick(v: View, position: Int) {
        items.getOrNull(position)?.let { onItemClick(it) }
    }

    override fun onItemLongClick(v: View, position: Int) {
        if (canEdit)
            showItemMenu(v, position)
    }

    /** Hands [item] over (see [onElementSelected]); [extra] goes with it. */
    open fun selectItem(item: T, extra: Any?) {
        if (checkAccess(true))
            onElementSelected(item)
    }

    /** Tells the screen that asked for an item that [item] was picked ("cmdBrandKitElementSelected"). */
    open fun onElementSelected(item: T) {
        Event("cmdBrandKitElementSelected", null, 0, null, item, brandKitContext).post(0L)
        if (isPicking)
            activity?.takeIf { brandKitContext.isSelection }?.finish()
    }

    /** Applies [item] to what the user is editing; see [onElementSelected]. */
    @Suppress("UNCHECKED_CAST")
    fun applyElement(item: BrandKitAsset) = onElementSelected(item as T)

    /** Opens the menu of the item at [position] (the item shown at [v]): rename and remove. */
    open fun showItemMenu(v: View, position: Int) {
        val item = items.getOrNull(position) ?: return
        val activity = activity ?: return

        PopupMenu(activity, v, Gravity.END).apply {
            menu.add(0, R.id.edit_name, 0, if (item.name.isEmpty()) R.string.add_name else R.string.edit_name)
            menu.add(0, R.id.delete, 1, R.string.remove)
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.edit_name -> editItemName(item, position)
                    R.id.delete -> confirmDeletion(item)
                }
                true
            }
            show()
        }
    }

    /** Removes [item] from the kit once the user agrees (sections and folders take their contents along). */
    fun confirmDeletion(item: T) {
        val activity = activity ?: return
        if (item.type != "SECTION" && assetType != BrandKitAssetType.FOLDER) {
            deleteItem(item)
            return
        }

        AlertDialog.Builder(activity)
            .setMessage(R.string.are_you_sure_you_would_like_to_remove_this_resource_q)
            .setPositiveButton(R.string.remove) { _, _ -> deleteItem(item) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Opens the menu of the item at [position]; see [showItemMenu]. */
    fun showOptions(v: View, position: Int) = showItemMenu(v, position)

    /** Opens the file of [item] in the app that shows such files. */
    fun viewItem(item: T) {
        val url = item.url ?: return
        startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
    }

    /** Saves the file of [item] to the device's downloads. */
    fun downloadItem(item: T) {
        val url = item.url ?: return
        val activity = activity ?: return
        val manager = activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as? android.app.DownloadManager ?: return
        manager.enqueue(
            android.app.DownloadManager.Request(android.net.Uri.parse(url))
                .setTitle(item.name.ifEmpty { url.substringAfterLast('/') })
                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        )
    }

    /**
     * Adds a new item of the kind: each screen asks the user for its content (see
     * [onAddClick] with its kind).
     */
    fun onAddClick() = onAddClick(assetType.toString(), elementType)

    /** Asks the user for a new item of [elementType] (its server type [type]); see [startAddFlow]. */
    open fun onAddClick(type: String, elementType: BrandKitAssetType) = startAddFlow(type, elementType)

    /** Asks the user for the content of a new item; a screen that adds items says how. */
    open fun startAddFlow(type: String, elementType: BrandKitAssetType) {}

    /** Tells the list that [item] was added elsewhere (a picker or an upload). */
    open fun onItemAdded(item: T) = addItemLocally(item)

    // endregion

    // region Pictures

    /**
     * Lets the user pick a picture to add (for the kinds that are pictures), in the media picker
     * of the first of [mediaPickingFlows]; it comes back as "cmdMediaSelected".
     */
    fun pickPicture() {
        val flow = mediaPickingFlows.firstOrNull() ?: return
        val activity = activity ?: return
        startActivity(
            android.content.Intent(activity, com.dorderio.app.activity.PhotoPickerActivity::class.java)
                .putExtra("argMediaPickingFlow", flow.name)
                .putExtra("argBrandKitContext", brandKitContext.ordinal)
        )
    }

    /** Adds the picture at [url] (uploaded already) to the kit as a new item of the kind. */
    open fun addPicture(url: String) {
        addItem(newElement(assetType.toString())) {
            when (this) {
                is com.dorderio.app.model.BrandKitImage -> source = url
                is com.dorderio.app.model.BrandKitElement -> source = url
            }
        }
    }

    // endregion

    // region Events

    /**
     * The screen hears of changes of the kit made elsewhere, and of the pictures picked and
     * uploaded for it (in its picking flows, for its kit).
     */
    open fun onEventMainThread(event: Event) {
        val forThisList = event.pickingFlow in mediaPickingFlows && (event.data == brandKitContext || event.extra == brandKitContext)
        when (event.command) {
            "cmdBrandKitItemsUpdated" -> if (event.data == assetType && !isLoading) reloadData()
            "cmdMediaSelected" -> if (forThisList) {
                val media = event.media ?: return
                val url = media.url
                if (media.isUploadable || url == null)
                    com.dorderio.app.network.EditorUploader(activity ?: return, listOf(media), com.dorderio.app.network.EditorUploader.PhotoResizingLogic.Original, null, event.pickingFlow!!, brandKitContext).startUploads()
                else
                    addPicture(url)
            }
            "cmdPhotoUploaded" -> if (forThisList) event.media?.url?.let { addPicture(it) }
            // A folder of this list's kind tapped in its folders row (BrandKitFolders.onItemClick): the list and the row show what it holds
            "cmdBrandKitElementSelected" -> (event.data as? BrandKitFolder)?.let { folder ->
                if (event.extra == assetType && event.requestCode == brandKitContext.ordinal) {
                    openFolder(folder.id)
                    Event("cmdShowBrandKitFolders", requestCode = brandKitContext.ordinal, data = assetType, delay = folder.id, name = folder.name).post(0L)
                }
            }
        }
    }

    // endregion

    // region Views

    /** The view [id] of the screen, or null while it has no view. */
    open fun getCachedView(id: Int): View? = view?.findViewById(id)

    /** Forgets the views [getCachedView] keeps, when a screen keeps them. */
    override fun clearViewCache() {}

    /** Closes the screen (the picker it is a page of). */
    fun dismiss() {
        goBack()
    }

    /** The layout of the item rows of [viewType]. */
    override fun getItemLayout(viewType: Int): Int = R.layout.item_brand_kit_text

    override fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.RecyclerViewHolder<T> = NamedElementViewHolder(v)

    /** Whether the list starts with a row of its own, view type [TOP_ROW]: the folder shown, in a folder list ([BrandKitFolders]); the kit's folders, in a picture list ([BrandKitPictures]) */
    open val hasTopRow: Boolean get() = assetType == BrandKitAssetType.FOLDER

    override val headerCount: Int get() = if (hasTopRow) 1 else 0

    override fun getHeaderViewType(position: Int): Int = TOP_ROW

    /** The screens make the holders of their top rows as those of their other rows */
    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.RecyclerViewHolder<T> = createViewHolder(v, viewType)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            if (args.containsKey("argBrandKitContext"))
                brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]
            searchQuery = args.getString("search_query") ?: searchQuery
            rootFolderId = args.getLong("argFolderId", rootFolderId)
        }

        canEdit = canEdit && brandKitContext.isEditable() && !brandKitContext.isEditor
        editMode = brandKitContext.isManagement
    }

    override fun onResume() {
        super.onResume()
        registerToEventBus()
    }

    override fun onPause() {
        unregisterFromEventBus()
        super.onPause()
    }

    /** The row of an item: taps go to the list; while [setEditFocus] is off, it takes none. */
    open inner class ElementViewHolder(v: View, clickable: Boolean = true) : ViewHolder(v, clickable) {
        /** The list of the row. */
        val elements: BrandKitElements<T> get() = this@BrandKitElements

        /** The position of the row's item in the list, -1 while it has none. */
        val currentPosition: Int get() = validPosition ?: -1

        /** Whether the row takes taps (it doesn't while its change is saved). */
        open fun setEditFocus(hasFocus: Boolean) {
            itemView.isEnabled = hasFocus
        }

        /** The change of the row's item is saved ([success]) or failed. */
        open fun onRequestFinished(success: Boolean) {
            setEditFocus(true)
        }

        override fun bind(position: Int, item: T) {
            itemView.findViewById<TextView>(R.id.tvName)?.text = item.name
        }
    }

    /**
     * The row of an item with a name, which the user edits in the row's name field when
     * [editable]: the new name goes to the server when the field is done (see
     * [NamedElementViewHolderLambda]).
     */
    open inner class NamedElementViewHolder(v: View, val editable: Boolean = false) : ElementViewHolder(v) {
        /** The field of the name. */
        val nameField: EditText? = v.findViewById(R.id.etName)

        init {
            nameField?.isEnabled = editable
            nameField?.setOnEditorActionListener { field, _, _ ->
                validPosition?.let { position -> NamedElementViewHolderLambda(this)(items[position], field.text.toString().trim()) }
                false
            }
        }

        override fun bind(position: Int, item: T) {
            super.bind(position, item)
            nameField?.setText(item.name)
        }

        override fun setEditFocus(hasFocus: Boolean) {
            super.setEditFocus(hasFocus)
            if (!hasFocus) nameField?.clearFocus()
        }
    }

    /**
     * The row that heads a section of the list (a palette's row among the colours, a folder):
     * its name is edited in place; a tap opens its menu (see [SectionViewHolderClickLambda]).
     */
    open inner class SectionViewHolder(v: View) : NamedElementViewHolder(v, true) {
        /** Whether the section's name is being edited. */
        var editing: Boolean = false
            private set

        init {
            // A row with a menu button (a folder's) opens its menu there, the row itself being the item's tap
            setClickAction(v.findViewById(R.id.bMore) ?: itemView, SectionViewHolderClickLambda(this))
        }

        /** Starts or ends editing the section's name. */
        fun setEditing(editing: Boolean) {
            this.editing = editing
            nameField?.visibility = if (editing) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.tvName)?.visibility = if (editing) View.GONE else View.VISIBLE
            if (editing) nameField?.requestFocus() else nameField?.clearFocus()
        }
    }

    /** The row of a picture of the kit (an image, logo or icon): its thumbnail and its name. */
    open inner class PictureViewHolder(v: View) : ElementViewHolder(v) {
        private val imageView: android.widget.ImageView? = v.findViewById(R.id.ivImage)

        override fun bind(position: Int, item: T) {
            itemView.findViewById<TextView>(R.id.tvLabel)?.text = item.name
            val url = item.thumbUrl
            if (imageView != null) {
                if (url.isNullOrEmpty())
                    imageView.setImageDrawable(null)
                else
                    com.squareup.picasso.Picasso.get().load(url).fit().centerInside().into(imageView)
            }
        }
    }

    /**
     * The row at the top of a list, with its [label] and its add button [bAdd] (the screens
     * make it do what adding is for them).
     */
    open inner class AddButtonViewHolder(v: View, val label: String?) : ItemViewHolder(v, false) {
        /** The add button. */
        val bAdd: View = v.findViewById(R.id.bAdd) ?: v

        /** The label of the list, when the row has one. */
        val labelView: TextView? = v.findViewById(R.id.tvLabel)

        init {
            labelView?.text = label
            bAdd.setOnClickListener { if (canAddItems()) onAddClick() }
        }

        /** Shows the row for the list as it is now. */
        open fun bind(position: Int) {
            bAdd.visibility = if (canAddItems() && searchQuery.isEmpty()) View.VISIBLE else View.GONE
        }

        override fun bind(position: Int, item: T) = bind(position)

        /** As a top row (of no item), the row is shown for its position */
        override fun onPosition(position: Int) = bind(position)
    }

    // endregion

    companion object {
        /** The view type of a list's top row ([hasTopRow]) */
        const val TOP_ROW = -2
    }
}
