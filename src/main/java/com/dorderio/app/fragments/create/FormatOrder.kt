/*
 * Shows the cached format sections as a list where the user turns formats on or off, expands one
 * section at a time to see its formats, drags sections or formats into a new saved order and
 * deletes custom formats. Sections come from Cache.formats through filterByUnit. selectedPosition
 * marks the single expanded section, whose formats fill the rows right after it, so
 * getExpandedRange, getItemViewType, the view holders and DragCallback all read and update that
 * shared index. Changes to enabled flags, orders or the unit filter are written to the cached
 * objects or saved orders, then reported through syncActivity and RESULT_OK on the hosting
 * activity. A network refresh loads print sizes first when they are needed, then formats, then
 * rebuilds the rows from the cache.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import common.ScreenId
import resources.dp as dpToPx
import resources.getString as formatString
import resources.getString as stringOf
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.currentUnitFilter
import com.dorderio.app.utilities.fetchPrintSizes
import com.dorderio.app.utilities.getFormatOrder
import com.dorderio.app.utilities.getSectionOrder
import com.dorderio.app.utilities.isPremium as hasPremiumAccess
import com.dorderio.app.utilities.isDigitalApp
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.isPrintEnabled
import com.dorderio.app.utilities.isPrintHidden
import com.dorderio.app.utilities.loadFormats
import com.dorderio.app.utilities.saveCustomFormats
import com.dorderio.app.utilities.saveFormatOrder
import com.dorderio.app.utilities.saveSectionOrder
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.utilities.test.resize
import com.dorderio.app.utilities.toastNetworkError
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.toasterDescription
import f0.syncActivity
import com.dorderio.core.util.toolbarActivity
import logging.logException
import com.dorderio.app.model.AccountInfo as FormatSection
import com.dorderio.app.model.CachedAccount as LayoutFormat
import views.horizontalPadding
import analytics.Analytics
import com.facebook.R as FacebookR
import com.dorderio.flyers.R
import extensions.lifecycleActivity

/**
 * The rows form one flat list: section rows of type 1 and, below the expanded section only, its
 * format rows of type 2. Drag reordering is set up only while screen is FORMAT_ORDER.
 */
open class FormatOrder : RecyclerFragment<FormatSection>() {
    /**
     * Created in onCreateView only for the FORMAT_ORDER screen. The drag handle's touch listener
     * starts drags through it.
     */
    lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Data index of the expanded section row, or null when none is expanded. Its formats occupy
     * the rows directly after it, so any insert or removal above it must keep this index in step.
     */
    var selectedPosition: Int? = null
    /**
     * The select-all box from the options menu. It stays null until the menu is created, which is
     * why initCheckBox only uses safe calls on it.
     */
    var selectAllCheckBox: CheckBox? = null
    /**
     * Working copy of the custom section's formats, refilled by loadItems and cmdAddCustomFormat.
     * The remove button edits and saves this list.
     */
    var customFormats: MutableList<LayoutFormat> = ArrayList()

    override val screen: Screen = Screen.FORMAT_ORDER

    override val screenForAnalytics: ScreenId
        get() = screen

    override val layoutId: Int
        get() = R.layout.fragment_list

    override val menuId: Int
        get() = R.menu.checkbox

    override fun loadItems(): List<FormatSection> {
        val sections = Cache.formats
        // The copy is taken before filterByUnit runs, so customFormats keeps every custom format
        // even when the unit filter hides some from the rows.
        customFormats = sections.asSequence().firstOrNull { it.cachedId == "CUSTOM_FORMATS" }?.formats?.toMutableList() ?: ArrayList()
        // clone is true here, so cached non-custom sections are copied, not filtered in place.
        return filterByUnit(sections, true)
    }

    /** The sections as the list shows them again ([refreshFromCache]): made anew from the cached formats. */
    override fun getCachedItems(): List<FormatSection> = loadItems()

    /**
     * View type -2 is the unit filter header and 1 a section row. Anything else, in practice 2
     * from getItemViewType, is a format row.
     */
    override fun createViewHolder(v: View, viewType: Int): ViewHolder = when (viewType) {
        -2 -> UnitFilterViewHolder(v)
        1 -> RootViewHolder(v)
        else -> LeafViewHolder(v)
    }

    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_unit_filter
        1 -> R.layout.item_format_order_root
        else -> R.layout.item_format_order_leaf
    }

    fun expandSection(position: Int) {
        @Suppress("NAME_SHADOWING") var position = position
        // If another section is expanded, it is collapsed first. Example: section 2 is expanded
        // with 3 formats and the user taps position 6. Removing those 3 rows moves the target up
        // to 3, so position becomes 6 - 3 = 3.
        selectedPosition?.let { sel ->
            val children = items[sel].formats

            if (children.isNotEmpty() && position > sel)
                position -= children.size

            removeSection(sel)
        }

        // Nothing opens when the position is past the end or the section has no formats.
        // selectedPosition then stays null from the collapse above.
        if (position < items.size) {
            val section = items[position]
            val children = section.formats.toMutableList()
            if (children.isNotEmpty()) {
                val order = getFormatOrder(section.cachedId)
                // Ids missing from the saved order get index -1. Because sortBy is stable, they
                // come first in their cached order.
                children.sortBy { order.indexOf(it.cachedId) }

                items.addAll(position + 1, children)
                selectedPosition = position
                // Redraws the section row so its expand icon flips to the collapse form.
                updateItem(position)

                notifyItemsInserted(position + 1, children.size)
            }
        }
    }

    /**
     * Callers pass the expanded section, so its formats are the rows right after it. Those rows
     * are removed from items by equality, and the adapter is told using adapter positions
     * converted from data positions.
     */
    fun removeSection(position: Int) {
        val children = items[position].formats
        if (children.isNotEmpty())
            items.removeAll(children)

        selectedPosition = null

        // The section row is redrawn even when it has no formats, so its expand icon resets.
        notifyAdapterItemChanged(toAdapterPosition(position))

        if (children.isNotEmpty()) {
            val firstChildPosition = position + 1
            val itemCount = children.size

            // The removal notice is skipped while notifications are suppressed. Any exception from
            // the adapter is logged rather than thrown.
            if (!isNotifySuppressed()) {
                try {
                    recyclerAdapter?.notifyItemRangeRemoved(toAdapterPosition(firstChildPosition), itemCount)
                } catch (e: Throwable) {
                    logException(6, e)
                }
            }
        }
    }

    fun getExpandedRange(): IntRange {
        // Needs selectedPosition to be set, or the !! throws. Example: section 3 expanded with 4
        // formats gives 4..7. If the expanded section has no formats, the selection is cleared,
        // the whole list refreshes and -10..-10 is returned, which matches no row.
        val inner = items[selectedPosition!!].formats
        if (inner.isEmpty()) {
            selectedPosition = null
            notifyDataSetChanged()
            return IntRange(-10, -10)
        } else {
            return IntRange(selectedPosition!! + 1, selectedPosition!! + inner.size)
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Reloading happens after the base view exists, so the drag helper and preloads attach to
        // a populated list.
        if (doInitialRefresh) refresh()

        // A subclass can override screen, and then no drag helper is created.
        if (screen == Screen.FORMAT_ORDER) {
            itemTouchHelper = ItemTouchHelper(DragCallback())
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }

        // Prepares section and format row views before the first expand needs them.
        preloadViewType(1)
        preloadViewType(2)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (menu.findItem(FacebookR.id.checkbox)?.actionView as? CheckBox)?.let {
            selectAllCheckBox = it
            it.horizontalPadding = dpToPx(8)
            it.toasterDescription(android.R.string.selectAll)
            initCheckBox()
        }
    }

    /**
     * refreshFromNetwork is the network entry point for the refresh.
     */
    override fun refreshFromNetwork() {
        val refreshType = getRefreshType()
        // When print is available (refresh type 1) and print sizes are not cached yet, they are
        // fetched first and formats load only after that succeeds. A failure shows a network error
        // and ends the refresh.
        if (refreshType > 0 && Cache.printSizes == null) {
            fetchPrintSizes(
                lifecycleActivity,
                forceRefresh = true,
                onFailure = {
                    toastNetworkError()
                    stopRefreshing()
                }
            ) { _, _ ->
                proceedWithRefresh()
            }
        } else {
            proceedWithRefresh()
        }
    }

    /**
     * With the ALL_SIZES filter, the list comes back unchanged. Otherwise, non-custom sections
     * keep only formats that pass isUnfiltered: copied into new objects when clone is set, or
     * filtered on the cached object when not. A bare LayoutFormat that fails isUnfiltered is
     * dropped through mapNotNull.
     */
    fun filterByUnit(items: List<FormatSection>, clone: Boolean): List<FormatSection> =
        if (currentUnitFilter() != UnitFilter.ALL_SIZES) items.asSequence().mapNotNull { item ->
            val section = if (item.cachedId != "CUSTOM_FORMATS") {
                if (clone && item !is LayoutFormat) {
                    FormatSection().apply {
                        thumbUrl = item.thumbUrl
                        cachedId = item.cachedId
                        title = item.title
                        description = item.description
                        tag = item.tag
                        formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()
                    }
                } else if (item !is LayoutFormat) {
                    item.formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()
                    item
                } else if (!item.isUnfiltered) null else item
            } else item

            // Sections whose id is in MicroApp.CERT.formatIds always keep every format. Every
            // other section, including the custom one, is filtered again from the item's own list.
            if (item.cachedId in MicroApp.CERT.formatIds)
                section?.formats = item.formats
            else {
                section?.formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()

                // Fall back to all formats when the filter leaves nothing or only pixel sizes
                if (!isDigitalApp() && section != null && (section.formats.isEmpty() || section.formats.all { it.unit == "px" }))
                    section.formats = item.formats
            }

            section
        }.toList() else items

    /**
     * A load is skipped when the cache already holds what isRefreshNeeded checks. Either way, the
     * rows are rebuilt from the cache and the refresh is stopped.
     */
    fun proceedWithRefresh() {
        if (isRefreshNeeded())
            loadFormats(lifecycleActivity) {
                if (it)
                    // On a failed load the rows are not rebuilt, but the refresh is still stopped
                    // below.
                    refreshFromCache()
                else
                    toastNetworkError()

                stopRefreshing()
            }
        else {
            refreshFromCache()
            stopRefreshing()
        }
    }

    /**
     * True when custom fonts or template sets are empty, or when print sizes are needed for
     * refresh type 1 but not cached.
     */
    override fun isRefreshNeeded() = Cache.customFonts.isEmpty() || Cache.templateSets.isEmpty() || (getRefreshType() > 0 && Cache.printSizes == null)

    /**
     * Returns 1 only when print is enabled, not hidden, and the user is either not a free user or
     * has premium access. Otherwise returns 0.
     */
    override fun getRefreshType() = if (isPrintEnabled() && (!isFreeUser() || hasPremiumAccess()) && !isPrintHidden()) 1 else 0

    fun initCheckBox() {
        selectAllCheckBox?.setOnCheckedChangeListener(null)

        // The listener is detached before this programmatic set, so restoring the state doesn't
        // apply an all-on or all-off change. The box shows checked when any section or any format
        // is enabled.
        selectAllCheckBox?.isChecked = items.any { section -> section.enabled || section.formats.any { it.enabled } }

        selectAllCheckBox?.setOnCheckedChangeListener { button, checked ->
            if (button?.isShown == true) {
                // Unchecking while anything is disabled enables everything instead
                val enabled = checked || items.any { !it.enabled || hasDisabledFormats(it.formats?.toMutableList()) }

                // Example: one format is disabled and the user unchecks the box. enabled is true,
                // so every section and format turns on and the box returns to checked. That set
                // fires this listener again with checked true, which applies the same all-on
                // change.
                if (!checked && enabled)
                    button.isChecked = true

                // items can also hold expanded format rows, so those are set directly as well as
                // through their section's formats.
                items.forEach {
                    if (it.enabled != enabled)
                        it.enabled = enabled

                    it.formats.asSequence().filter { format -> format.enabled != enabled }.forEach { it.enabled = enabled }
                }

                Analytics.logEvent("${if (enabled) "Enabled" else "Disabled"} format", mapOf("id" to "ALL"))
                notifyDataSetChanged()

                lifecycleActivity?.run {
                    this@FormatOrder.syncActivity()
                    setResult(Activity.RESULT_OK)
                }
            }
        }
    }

    /**
     * Returns false for a null or empty list, so a section without formats never counts as partly
     * disabled.
     */
    fun hasDisabledFormats(list: List<LayoutFormat>?) = list != null && list.any { !it.enabled }

    override fun onItemClick(v: View, position: Int) {
        // A tap on any row outside the expanded formats collapses the expanded section. A tap on
        // one of its format rows leaves it open.
        if (selectedPosition != null && position !in getExpandedRange())
            removeSection(selectedPosition!!)
    }

    override fun getItemViewType(position: Int) =
        if (selectedPosition != null && position in getExpandedRange()) 2 else 1

    override fun setItems(items: Collection<FormatSection>?) {
        // New rows make the old expanded index meaningless, so it is cleared before the base class
        // stores them. The select-all box is then re-synced to the new enabled flags.
        if (items != null) selectedPosition = null
        super.setItems(items)
        if (items != null) initCheckBox()
    }

    /**
     * Shared base for section and format rows: it wires the enable checkbox and the drag handle,
     * and binds the name and checkbox state.
     */
    abstract inner class FormatViewHolder(v: View) : ViewHolder(v, true) {
        val tvName: TextView = v.findViewById(R.id.tvName)
        val cbActive = v.findViewById<View>(R.id.cbActive) as? CompoundButton

        init {
            cbActive?.toasterDescription(R.string.select)

            cbActive?.setOnCheckedChangeListener { button, checked ->
                if (button?.isShown != true) return@setOnCheckedChangeListener

                val position = itemPositionOrNull() ?: return@setOnCheckedChangeListener
                val item = items[position]
                val wasEnabled = item.enabled
                item.enabled = checked

                // The subclass may return a state other than the one the user picked, such as a
                // section staying on. The item and the checkbox are then corrected to that state,
                // and the checkbox change re-enters this listener.
                val actualChecked = onCheckedChange(checked, item)

                if (checked != actualChecked) {
                    if (item.enabled != actualChecked)
                        item.enabled = actualChecked

                    button.isChecked = actualChecked
                }

                // Analytics fires only when the state really changed. Custom formats and the
                // custom section itself are not logged.
                if (wasEnabled != actualChecked) {
                    if ((item as? LayoutFormat)?.isCustom == false)
                        Analytics.logEvent("${if (actualChecked) "Enabled" else "Disabled"} format", mapOf("id" to item.cachedId))
                    else if (item !is LayoutFormat && item.cachedId != "CUSTOM_FORMATS")
                        Analytics.logEvent("${if (actualChecked) "Enabled" else "Disabled"} format", mapOf("id" to item.cachedId))
                }

                lifecycleActivity?.run {
                    this@FormatOrder.syncActivity()
                    setResult(Activity.RESULT_OK)
                }
            }

            // Pressing the handle starts a drag at once instead of waiting for a long press. It
            // consumes every touch on the handle.
            v.findViewById<View>(R.id.ivDragHandle)?.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // performClick is called so accessibility services see the touch as a click.
                    view.performClick()
                    onLongClick(v)
                    itemTouchHelper.startDrag(this@FormatViewHolder)
                }

                true
            }
        }

        abstract fun onCheckedChange(checked: Boolean, contentItem: FormatSection): Boolean

        fun bindFormat(position: Int, item: FormatSection) {
            // Custom formats are keyed by their size, for example width 1080, height 1920 and unit
            // px give "1080x1920px". Every other item is keyed by its cachedId.
            val size = (item as? LayoutFormat)?.let {
                if (it.isCustom) "${it.width}x${it.height}${it.unit}" else null
            } ?: item.cachedId

            // The key goes to the resize.button helpers on other screens, and to the
            // myFormats.cell helpers on FORMAT_ORDER, with a separate call for the custom section.
            if (screen != Screen.FORMAT_ORDER)
                resize.button.set(itemView, size)
            else if (item.cachedId == "CUSTOM_FORMATS") {
                myFormats.cell.custom.set(itemView)
                myFormats.cell.checkBox.custom.set(cbActive)
            } else {
                myFormats.cell.set(itemView, size)
                myFormats.cell.checkBox.set(cbActive, size)
            }

            // Sections show their title. A format with an empty title shows txt. Otherwise title
            // and txt are combined through the s1_s2_in_brackets string resource.
            tvName.text = if (item !is LayoutFormat) item.title else {
                if (item.title.isEmpty()) item.txt
                else formatString(R.string.s1_s2_in_brackets, item.title, item.txt)
            }

            cbActive?.isChecked = item.enabled
        }
    }

    /**
     * Row for a section: it adds the expand button and makes its checkbox act on all of the
     * section's formats.
     */
    inner class RootViewHolder(v: View) : FormatViewHolder(v) {
        val bExpand: ImageView = v.findViewById(R.id.bExpand)

        override fun bind(position: Int, item: FormatSection) {
            bindFormat(position, item)

            val size = (item as? LayoutFormat)?.let {
                if (it.isCustom) "${it.width}x${it.height}${it.unit}" else null
            } ?: item.cachedId

            if (screen == Screen.FORMAT_ORDER) {
                if (item.cachedId == "CUSTOM_FORMATS")
                    myFormats.cell.button.expandCollapse.custom.set(bExpand)
                else
                    myFormats.cell.button.expandCollapse.set(bExpand, size)
            }

            // Sections without formats hide both the expand button and the checkbox, since there
            // is nothing to open or toggle.
            bExpand.visibility = if (item.formats.isEmpty()) View.GONE else View.VISIBLE

            bExpand.setImageResource(if (selectedPosition != position) R.drawable.ic_expand_more_24dp else R.drawable.ic_expand_less_24dp)
            cbActive?.visibility = bExpand.visibility
        }

        init {
            // A tap opens this section, first collapsing any other through expandSection, or
            // collapses it if it is already the open one.
            addClickListener(bExpand) { position ->
                when {
                    selectedPosition == null || selectedPosition != position ->
                        expandSection(position)
                    else ->
                        removeSection(position)
                }
            }
        }

        override fun onCheckedChange(checked: Boolean, contentItem: FormatSection): Boolean {
            val children = contentItem.formats.toMutableList()
            // Unchecking a partially enabled section enables all of its formats instead
            val enabled = checked || hasDisabledFormats(children)
            children
                .asSequence()
                .filter { it.enabled != enabled }
                .forEach {
                    it.enabled = enabled
                }

            // When this section is open, its visible format rows are redrawn to show the new
            // flags.
            val position = itemPosition()
            if (position == selectedPosition)
                updateItems(position + 1, children.size)

            return enabled
        }
    }

    /**
     * Row for a single format inside the expanded section. Custom formats also get a remove
     * button.
     */
    inner class LeafViewHolder(v: View) : FormatViewHolder(v) {
        var bRemove: View? = v.findViewById<View>(R.id.bRemove)?.apply { toasterDescription(R.string.remove) }

        override fun bind(position: Int, item: FormatSection) {
            bindFormat(position, item)

            val size = (item as? LayoutFormat)?.let {
                if (it.isCustom) "${it.width}x${it.height}${it.unit}" else null
            } ?: item.cachedId

            if (screen == Screen.FORMAT_ORDER) {
                if (item.cachedId == "CUSTOM_FORMATS")
                    myFormats.cell.button.remove.custom.set(bRemove)
                else
                    myFormats.cell.button.remove.set(bRemove, size)
            }

            // Only custom formats can be removed, so other formats hide the button.
            bRemove?.visibility = if (item is LayoutFormat && item.isCustom) View.VISIBLE else View.GONE
        }

        init {
            bRemove?.let {
                addClickListener(it) { position ->
                    val item = getItemOrNull(position) ?: return@addClickListener

                    customFormats.remove(item)
                    saveCustomFormats(customFormats)

                    val ids = getFormatOrder("CUSTOM_FORMATS")
                    ids.remove(item.cachedId)
                    saveFormatOrder(ids, "CUSTOM_FORMATS")

                    // While custom formats remain, the custom section's formats are set to the
                    // edited list and only this row is removed.
                    if (customFormats.isNotEmpty()) {
                        val section = items.firstOrNull { it.cachedId == "CUSTOM_FORMATS" }
                        section?.formats = customFormats
                        remove(position)
                    } else {
                        // This assumes the custom section is expanded, as only its children carry
                        // a remove button. Once its last format is gone, the section leaves the
                        // section order and the cache and the list are rebuilt.
                        getItemOrNull(selectedPosition!!)?.enabled = true
                        selectedPosition = null
                        val currentOrder = getSectionOrder()
                        currentOrder.remove("CUSTOM_FORMATS")
                        saveSectionOrder(currentOrder)
                        Cache.resetFormats()
                        refreshFromCache()
                    }

                    lifecycleActivity?.run {
                        this@FormatOrder.syncActivity()
                        setResult(Activity.RESULT_OK)
                    }
                }
            }
        }

        override fun onCheckedChange(checked: Boolean, contentItem: FormatSection): Boolean {
            // A format row only changes its parent when a section is expanded, which is where
            // format rows appear.
            selectedPosition?.let { position ->
                val parent = items[position]

                if (!checked) {
                    val children = parent.formats
                    // Unchecking the last enabled format turns the section off. Checking any
                    // format turns a disabled section back on. The format's own state is returned
                    // unchanged.
                    if (children.isNotEmpty() && children.none { it.enabled }) {
                        parent.enabled = false
                        updateItem(position)
                    }
                } else if (!parent.enabled) {
                    parent.enabled = true
                    updateItem(position)
                }
            }

            return checked
        }
    }

    /**
     * Header showing the current unit filter. Tapping it opens the unit filter picker.
     */
    inner class UnitFilterViewHolder(v: View) : HeaderViewHolder(v) {
        val tvValue: TextView = v.findViewById(R.id.tvValue)

        override fun bindHeader(position: Int) {
            // The value is read from currentUnitFilter at each bind, so refreshFromCache after
            // cmdUnitFilterSelected shows the new choice.
            tvValue.text = currentUnitFilter().title
        }

        init {
            // The label combines the paper size and measurement unit strings through the
            // s1_s2_in_brackets resource.
            v.findViewById<View>(R.id.tvLabel).run {
                this as TextView
                text = formatString(
                    R.string.s1_s2_in_brackets,
                    stringOf(R.string.paper_size),
                    stringOf(R.string.measurement_unit)
                )
            }

            v.setOnClickListener {
                toolbarActivity?.showDialog(DialogScreen.UNIT_FILTER_PICKER)
            }
        }
    }

    /**
     * Vertical drag only, with no swipe. During a drag, onMove moves rows in the adapter only, and
     * clearView applies the move to items and the saved orders when the drag ends.
     */
    inner class DragCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        /**
         * Adapter positions of the drag's first source and latest target. -1 means no drag is in
         * progress.
         */
        var fromPosition = -1
        var toPosition = -1

        /**
         * Set on the first move of each drag, from whether the dragged row is a section (type 1).
         */
        var movingSection = false

        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if (viewHolder is RecyclerViewHolder<*> && viewHolder.draggable) super.getDragDirs(recyclerView, viewHolder) else 0

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                // The lifted row grows to 110% over 100 ms. clearView shrinks it back.
                viewHolder.itemView.animate().setDuration(100)?.scaleX(1.1f)?.scaleY(1.1f)
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            try {
                super.clearView(recyclerView, viewHolder)

                val minPos = toDataPosition(fromPosition)
                val maxPos = toDataPosition(toPosition)
                // Nothing is saved when the row ends where it began or either position has no data
                // row.
                if (minPos != maxPos && minPos > -1 && maxPos > -1) {
                    // A section move uses the dragged row. A format move uses its expanded
                    // section, and with no expansion the method returns here.
                    val currentPos = if (movingSection) minPos else selectedPosition ?: return
                    val section = items[currentPos]
                    // The rows of the expanded section's formats, which hold no place in the
                    // section order.
                    val expandedFormats = selectedPosition?.let { items[it].formats }.orEmpty()

                    Analytics.logAction("Drag and drop formats")

                    items.run {
                        // The data list moves once, here, matching the adapter moves already made
                        // in onMove.
                        add(maxPos, removeAt(minPos))
                    }

                    if (movingSection) {
                        // The places of the listed sections in the section order take them in
                        // their new row order; entries the unit filter hides keep their places.
                        val currentOrder = getSectionOrder()
                        val listedIds = items.filter { it !in expandedFormats && it.cachedId in currentOrder }.map { it.cachedId }

                        // Example: the saved order is A,B,H,C with H hidden, and the rows now list
                        // C,A,B. The places of A,B,C at indices 0,1,3 take C,A,B, giving C,A,H,B.
                        currentOrder.run {
                            indices.filter { get(it) in listedIds }.forEachIndexed { n, index -> set(index, listedIds[n]) }
                        }

                        saveSectionOrder(currentOrder)
                        // Clearing the cached formats makes the next load follow the new section
                        // order.
                        Cache.resetFormats()
                    } else {
                        val firstChildPos = currentPos + 1
                        val children = section.formats.toMutableList()

                        val currentOrder = getFormatOrder(section.cachedId).also {
                            // Ids of children missing from the saved order (all of them with no
                            // saved order yet) are put first, where expandSection lists them, so
                            // that every child row can be found in the order.
                            it.addAll(0, children.map { format -> format.cachedId }.filterNot(it::contains))
                        }

                        children.run {
                            // The local child list is reordered to match the rows. Positions are
                            // made relative to the first format row.
                            val selectedPos = maxPos - firstChildPos
                            val toMovePos = minPos - firstChildPos
                            add(selectedPos, removeAt(toMovePos))
                            // In the saved order, which may also hold formats the unit filter
                            // hides, the moved format goes next to the row it was dropped on.
                            val dropTarget = items[if (minPos < maxPos) maxPos - 1 else maxPos + 1].cachedId
                            // Kotlin evaluates indexOf(dropTarget) before removeAt. Example: order
                            // a,b,c,d with the rows below a section at 3, and a is dragged from 4
                            // to 6. The rows read b,c,a,d, so the drop target is c at index 2.
                            // Removing a and inserting at 2 gives b,c,a,d.
                            currentOrder.add(currentOrder.indexOf(dropTarget), currentOrder.removeAt(currentOrder.indexOf(items[maxPos].cachedId)))
                        }

                        saveFormatOrder(currentOrder, section.cachedId)
                    }

                    lifecycleActivity?.run {
                        this@FormatOrder.syncActivity()
                        setResult(Activity.RESULT_OK)
                    }
                }
            } catch (e: Throwable) {
                // Any failure while saving is logged and shown as a generic error. The drag state
                // and the scale are reset after it all the same.
                logException(6, e)
                this@FormatOrder.toast(R.string.error)
            }

            // Resetting fromPosition makes the next drag's first onMove record its source and row
            // type again.
            fromPosition = -1
            toPosition = -1

            viewHolder.itemView.animate().setDuration(100)?.scaleX(1f)?.scaleY(1f)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // onMove runs for each step of the drag.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition

            // Only the first step of a drag records where it began and whether a section is
            // moving.
            if (fromPosition < 0) {
                fromPosition = from
                movingSection = viewHolder.itemViewType == 1
            }

            // A format row may only move within the expanded section's format rows. Any target
            // outside that range is refused, which keeps formats inside their own section.
            return if (!movingSection && (selectedPosition == null || toDataPosition(to) !in getExpandedRange()))
                false
            else {
                toPosition = to
                notifyItemMoved(from, to)

                true
            }
        }

        /**
         * No swipe directions are enabled, so swipes need no handling.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
    }

    /**
     * Handles bus events on the main thread: a new unit filter, or a custom format added from this
     * activity.
     */
    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdUnitFilterSelected" -> {
                // event.data must be a UnitFilter for this cast to succeed. The rows are then
                // rebuilt under the new filter.
                Cache.unitFilter = event.data as UnitFilter
                refreshFromCache()
                lifecycleActivity?.run {
                    this@FormatOrder.syncActivity()
                    setResult(Activity.RESULT_OK)
                }
            }

            "cmdAddCustomFormat" -> if (event.number == lifecycleActivity?.hashCode()) {
                // Only events whose number equals this activity's hashCode are handled, so
                // additions from another activity are ignored.
                val customFormatsSection = Cache.formats.asSequence().firstOrNull { it.cachedId == "CUSTOM_FORMATS" }

                // customFormats is refilled from the cache so later removals start from the
                // current custom list.
                customFormatsSection?.run { customFormats = formats.toMutableList() }

                if (customFormatsSection == null)
                    // Without a cached custom section, the rows are simply rebuilt from the cache.
                    refreshFromCache()
                else if (event.isInitialEvent == true) {
                    // The first addition puts the custom section at the top and opens it. Any open
                    // section is collapsed first so its rows don't shift.
                    selectedPosition?.let(::removeSection)
                    addItem(0, customFormatsSection)

                    scrollToPosition(0)
                    expandSection(0)
                } else {
                    // Later additions insert the new format right below the custom section, only
                    // while that section is the open one.
                    selectedPosition?.takeIf {
                        items[it].cachedId == "CUSTOM_FORMATS"
                    }?.let { addItem(it + 1, event.data as LayoutFormat) }
                }

                lifecycleActivity?.run {
                    this@FormatOrder.syncActivity()
                    setResult(Activity.RESULT_OK)
                }
            }
        }
    }
}
