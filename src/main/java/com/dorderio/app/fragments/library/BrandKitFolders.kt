/*
 * Shows the brand-kit folders for one content type as a fragment that is also its own recycler.
 * The folder list is read from the getFolders map slot for currentFolderId, filtered to folders
 * whose typeName maps to contentType, and written back to that same slot on replaceAllItems. The
 * starting folder comes from arguments, and a "cmdShowBrandKitFolders" event changes the folder,
 * name and search before calling reloadData. The companion refreshKeys set is shared by every
 * instance: it is filled by "cmdRefreshProjectFolders" events, read by needsRefresh and cleared in
 * removeCachedData.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import androidx.core.util.set
import android.view.View
import android.widget.TextView
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.Screen
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.model.Event
import com.dorderio.app.model.getFolders
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.showEditTextDialog as showEditTextDialogForFragment
import com.dorderio.flyers.R
import resources.getString as stringResource
import helpers.FolderRecycler
import extensions.isActive as isAttached
import fragments.argFontFamily as nameArgument
import helpers.typeArgument
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class BrandKitFolders : BrandKitElements<BrandKitFolder>(), FolderDragListener {

    /**
     * Backing field for dropView, which the FolderDragListener contract reads and assigns.
     */
    private var _dropView: View? = null

    override var dropView: View?
        get() = _dropView
        set(value) { _dropView = value }

    override val screen = Screen.BRAND_KIT_FOLDERS

    override val recycler: Recycler<*>
        get() = this

    override fun isSwipeEnabled() = false
    override val isPaged = false
    override val isToolbarHidden = false
    override val isSearchEnabled = false
    override val layoutId = R.layout.fragment_wrap_content_static_list
    override val emptyItemCount = 0

    lateinit var contentType: BrandKitAssetType
    var folderName: String? = null

    /**
     * Returns null when nothing is cached for currentFolderId in this brand kit context.
     */
    override fun cachedItems(): List<BrandKitFolder>? =
        getFolders(brandKitContext)[currentFolderId]

    /**
     * One column per 180 px of real screen width, never fewer than one: a width of 1080 gives 6,
     * and a width of 150 gives max(1, 0) = 1.
     */
    override val spanCount
        get() = max(1, realScreenSize.x / 180)

    /**
     * While a search is active, no placeholder items are shown.
     */
    override val emptyItems: List<BrandKitFolder>
        get() = if (searchQuery.isEmpty()) super.emptyItems else listOf()

    override val assetType: BrandKitAssetType get() = BrandKitAssetType.FOLDER

    override fun copyItem(item: BrandKitAsset) = (item as BrandKitFolder).clone()

    override fun createAddItem(text: String?) = BrandKitFolder(text)

    override fun parseItem(joItem: JSONObject): BrandKitAsset = BrandKitFolder(joItem)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FolderRecycler.restoreState(this, arguments, savedInstanceState)

        rootFolderId = arguments?.getLong("argFolderId", 0L) ?: 0L
        folderName = nameArgument()
        // typeArgument is used as an ordinal into BrandKitAssetType.values(), so an index outside
        // that range throws.
        contentType = BrandKitAssetType.values()[typeArgument()]

        if (contentType == BrandKitAssetType.LOGO)
            // The && only narrows canEdit: a false value inherited from the base class stays
            // false.
            canEdit = brandKitContext.isBrandKitOwner && canEdit
    }

    override fun filterItems(collection: Collection<BrandKitFolder>?) {
        if (contentType == BrandKitAssetType.LOGO)
            // Unlike onCreate, this overwrites canEdit on every filter pass, recomputing it from
            // ownership, the "assets_manage" feature for organization kits, and the
            // default-text-kit flag.
            canEdit = brandKitContext.isBrandKitOwner && (!brandKitContext.isThisOrganizationsBrandKit || isFeatureEnabled("assets_manage")) && !brandKitContext.isDefaultTextBrandKit

        // A null collection stays null and is passed to the base class unchanged.
        val typeMatchedElements = collection?.filter { BrandKitAssetType.of(it.typeName) == contentType }

        super.filterItems(typeMatchedElements)
    }

    override fun onItemClick(item: BrandKitFolder) {
        if (canManage(true))
            // The context ordinal goes in requestCode, the clicked folder in data and the content
            // type in extra.
            Event("cmdBrandKitElementSelected", requestCode = brandKitContext.ordinal, data = item, extra = contentType).send(0L)
    }

    override fun replaceAllItems(list: List<BrandKitFolder>) {
        // Writes to the same map slot that cachedItems reads.
        getFolders(brandKitContext)[currentFolderId] = list
    }

    override fun set(index: Int, item: BrandKitFolder): BrandKitFolder {
        // The updated item is cast back to BrandKitFolder, and the layout request only happens
        // while the fragment is attached.
        return (updateItem(index, item, true) as BrandKitFolder).also {
            if (isAttached())
                recyclerView.requestLayout()
        }
    }

    override fun remove(index: Int): BrandKitFolder? {
        return super.remove(index).also {
            if (isAttached())
                recyclerView.requestLayout()
        }
    }

    override fun add(index: Int, item: BrandKitFolder) {
        super.add(index, item)

        if (isAttached())
            recyclerView.requestLayout()
    }

    override fun onItemsInserted(position: Int, collection: Collection<BrandKitFolder>) {
        super.onItemsInserted(position, collection)

        if (isAttached())
            recyclerView.requestLayout()
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)

        recyclerView.isNestedScrollingEnabled = false
    }

    override fun refreshFromNetwork() {
        // A network refresh runs only at the root (id <= 0), with no search and the library
        // unlocked. Any other case just reloads local data and ends the refresh at once.
        if (currentFolderId <= 0L && searchQuery.isEmpty() && isLibraryUnlocked())
            super.refreshFromNetwork()
        else {
            reloadData()
            super.onRefreshFinished()
        }
    }

    override fun getItemLayout(viewType: Int): Int =
        when (viewType) {
            -2 -> R.layout.item_brand_kit_current_folder
            // View type -2 is the current-folder header and 0 is an ordinary folder row. These
            // must match createViewHolder below.
            0 -> R.layout.item_folder
            else -> super.getItemLayout(viewType)
        }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitFolder> =
        when (viewType) {
            0 -> SectionViewHolder(v)
            -2 -> FolderViewHolder(v)
            else -> super.createViewHolder(v, viewType)
        }

    /**
     * Header holder whose label depends on the content type. Logo and any other types get no label
     * text.
     */
    inner class FolderViewHolder(v: View) : AddButtonViewHolder(v, when (contentType) {
            BrandKitAssetType.IMAGE -> R.string.photos_and_backgrounds
            BrandKitAssetType.ELEMENT -> R.string.stickers_shapes_and_objects
            BrandKitAssetType.FONT -> R.string.smart_text
            else -> null
        }?.let { stringResource(it).capitalized() }
    ), FolderDragListener.DropTarget {

        private val nameView: TextView = v.findViewById(R.id.tvName)
        @Suppress("PrivatePropertyName")
        private val bBack: View = v.findViewById(R.id.bBack)

        @Suppress("PrivatePropertyName")
        private val bAddElement: View = v.findViewById(R.id.bAddElement)

        // The add-folder button can only appear for these four content types.
        private val showAddButton = contentType in listOf(BrandKitAssetType.IMAGE, BrandKitAssetType.ELEMENT, BrandKitAssetType.FONT, BrandKitAssetType.LOGO)

        init {
            // Hands bAddElement and bAdd to the brandKit entries for the current type. Any other
            // type skips this step.
            when (contentType) {
                BrandKitAssetType.IMAGE -> brandKit.imageList.button.add
                BrandKitAssetType.LOGO -> brandKit.logoList.button.add
                BrandKitAssetType.ELEMENT -> brandKit.elementList.button.add
                BrandKitAssetType.FONT -> brandKit.textList.button.add
                else -> null
            }?.set(bAddElement)

            when (contentType) {
                BrandKitAssetType.IMAGE -> brandKit.imageList.button.addFolder
                BrandKitAssetType.LOGO -> brandKit.logoList.button.addFolder
                BrandKitAssetType.ELEMENT -> brandKit.elementList.button.addFolder
                BrandKitAssetType.FONT -> brandKit.textList.button.addFolder
                else -> null
            }?.set(bAdd)

            // Does nothing unless the parent fragment is a BrandKitElements.
            bAddElement.setOnClickListener {
                (parentFragment as? BrandKitElements<*>)?.onAddClick()
            }

            bBack.setOnClickListener { goBack() }

            // Both buttons start hidden and bind decides their final state. INVISIBLE keeps
            // bAddElement's space in the layout.
            bAdd.visibility = View.GONE
            bAddElement.visibility = View.INVISIBLE
        }

        // The back button is the drop target offered to FolderDragListener.
        override val targetView: View = bBack

        override val dropScale = 1.5f

        override val isDropAllowed: Boolean
            get() = true

        override val parent: Any?
            get() = null

        override fun bind(position: Int) {
            // A negative folder id shows both the name and the label and hides the back button.
            // For example, -1 gives name visible, label visible, back gone.
            nameView.text = folderName
            nameView.visibility = if (currentFolderId != 0L) View.VISIBLE else View.GONE
            labelView?.visibility = if (currentFolderId > 0L) View.GONE else View.VISIBLE

            bBack.visibility = if (currentFolderId > 0L) View.VISIBLE else View.GONE

            // Requires edit rights, an empty search and one of the supported types.
            bAdd.visibility = if (canEdit && searchQuery.isEmpty() && showAddButton) View.VISIBLE else View.GONE
            bAddElement.visibility = if (!canEdit) View.INVISIBLE else View.VISIBLE
        }
    }

    companion object {
        /**
         * A concurrent, thread-safe set of data keys shared across all instances.
         */
        val refreshKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }

    override fun canRefresh(dataKey: String): Boolean {
        // Nested folders never refresh through the base logic.
        return currentFolderId <= 0 && super.canRefresh(dataKey)
    }

    override fun needsRefresh(): Boolean {
        // Also true when an event has flagged this fragment's dataKey.
        return super.needsRefresh() || refreshKeys.contains(dataKey)
    }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (canManage()) {
            // The callback returns null to accept a name, or a string resource shown as the error
            // when the name is empty.
            showEditTextDialogForFragment(R.string.add_new_folder, R.string.name, inputType = 8192) { name ->
                if (name.isNotEmpty()) {
                    // The new folder's typeName is the lower-case name of the current content
                    // type, so it passes filterItems on the next load.
                    BrandKitFolder(BrandKitAssetType.FOLDER.toString()).postAddFlow {
                        this.name = name
                        typeName = contentType.nameLowerCase
                    }
                    null
                } else R.string.add_name
            }
        }
    }

    override fun removeCachedData(dataKey: String, index: Long) {
        super.removeCachedData(dataKey, index)

        // The flag is dropped once the cached data for this key has been removed.
        refreshKeys -= dataKey
    }

    override fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdBrandKitItemsUpdated" -> {
                // When a logo update arrives for a view without edit rights, the fragment reloads
                // before the base class handles the event.
                val isLogoUpdate = contentType == BrandKitAssetType.LOGO && event.data == contentType

                if (isLogoUpdate && !canEdit)
                    reloadData()

                super.onEventMainThread(event)
            }
            "cmdShowBrandKitFolders" -> {
                // Only events for the same content type and the same context ordinal (carried in
                // requestCode) are handled.
                if (event.data == contentType && brandKitContext == BrandKitContext.values()[event.requestCode]) {
                    // event.method carries the folder id, and a null value falls back to the root,
                    // 0.
                    rootFolderId = event.method ?: 0L
                    folderName = event.name
                    applySearch(event.text ?: "")

                    reloadData()

                    // flag set to true also forces a revalidation after the reload.
                    if (event.flag == true)
                        super.revalidate()
                }
            }
            "cmdRefreshProjectFolders" -> {
                if (event.data == contentType && brandKitContext == BrandKitContext.values()[event.requestCode])
                    // Marks this dataKey so the next needsRefresh check returns true.
                    refreshKeys += dataKey
            }
            else -> super.onEventMainThread(event)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Pairs with the FolderRecycler.restoreState call in onCreate.
        FolderRecycler.saveState(this, outState)
    }

}
