/*
 * Shows the editor's layers as a RecyclerView list for one LayerType tab, chosen from the pager
 * position, and keeps that list in step with the editor through Event objects handled in
 * onEventMainThread. The selection is held in selectedElements and matched by id. Group and
 * sticker elements are kept in elementsById so ancestors can be walked to get cumulative rotation
 * and opacity. ViewHolder draws each EditorElement either as an editable text field or as an image
 * thumbnail, and sends checkbox, focus and text changes back out as events. On the ALL tab,
 * DragCallback and the ordering actions in performElementAction move an element together with its
 * subtree, and reloadElement asks for the affected layers to be redrawn after a delay.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.method.KeyListener
import android.text.method.MovementMethod
import android.text.style.BulletSpan
import android.util.Base64
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType
import com.dorderio.app.model.Project
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.Fonts
import resources.primaryColor as colorPrimary
import com.dorderio.app.utilities.editor.BulletSpanCompat
import com.dorderio.app.utilities.test.layers
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.runInBackground as bgThread
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.picasso
import com.dorderio.core.util.symmetricDifference
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import decoration.HighlightDecoration
import helpers.Searchable
import extensions.args
import extensions.isAlive as isAttached
import com.dorderio.core.util.isUrl
import helpers.pagePosition
import com.dorderio.core.util.toolbarActivity
import logging.logDebug
import logging.logException as logThrowable
import ui.brightness
import resources.color as colorCompat
import resources.color as colorOf
import graphics.parseColor as colorOrNull
import resources.dimen
import resources.dp
import helpers.hideKeyboard
import resources.accentColor as highlightColor
import resources.integer
import resources.isDarkTheme as isNightMode
import resources.sp
import resources.getString as string
import views.setBackgroundColorCompat
import views.setBackgroundRes
import views.setTextColorCompat
import views.setTextRes
import views.setPaddingVertical as setVerticalPadding
import java.io.File
import java.util.regex.Pattern
import kotlin.math.abs
import extensions.lifecycleActivity

/**
 * Data positions index items. getViewHolderAt adds one when hasHeader() is true, and the code uses
 * toAdapterPosition/toDataPosition to move between the two numbering schemes. Several handlers
 * also use list.indexOf for notifications, so both collections are expected to hold the same rows.
 */
class Layers : RecyclerScreenFragment<EditorElement>(), Searchable {
    override val screen = Screen.LAYERS

    /**
     * Resolved in onCreate from the pager position before super.onCreate runs. It decides which
     * rows get view type 0, whether search and drag are enabled, and whether ancestor reloads
     * happen.
     */
    lateinit var layerType: LayerType
    /**
     * Deserialized from the "argProject" argument. The cmdUpdateProjectInEditor handler replaces
     * it, but only with a project that compares equal to the current one.
     */
    lateinit var project: Project

    /**
     * Becomes true once cmdShowLayers has delivered rows, and refreshFromNetwork resets it to
     * false. emptyTextRes reads it to choose between the loading text and the no-layers text.
     */
    private var loading = false

    /**
     * Turned on by a long-press, by a checkbox that adds to a non-empty selection, by the Group
     * action, or by incoming selections that span several ids. It is cleared by updateSelection
     * and by an empty cmdEditorElementsSelected, and it survives recreation under
     * "argMultiSelect".
     */
    private var multiSelect = false

    /**
     * True from the moment a drag starts in onSelectedChanged until clearView finishes. It is
     * reported as isBusy.
     */
    private var dragging = false

    /**
     * Set when a textInsideSticker row is selected here and differs from the previous single
     * selection. The next cmdEditorElementsSelected whose only element has this id is dropped once
     * and clears the field. As a result, the list keeps the child row selected instead of
     * switching to the parent.
     */
    private var pendingParentId: String? = null

    /**
     * Pixel offset from the top used when scrolling to a search match. It is set to 16dp in
     * setUpViews.
     */
    private var scrollOffset = 0

    /**
     * Created only on the ALL tab. Elsewhere it stays null, so the drag handle's startDrag call
     * does nothing.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Position in the list of the layer a reload action ([ReloadLayerAction],
     * [ReloadNonGroupLayerAction]) last handled; -1 when none, or when that layer is not among the
     * rows.
     */
    var skipRetargetTransitions = -1

    override var searchQuery: String = ""
    /**
     * May hold element instances from events rather than the rows in items, which is why
     * isSelected compares ids. The checkbox listener appends the newest pick at the end, and
     * cmdElementActionSelected acts on the first entry.
     */
    private var selectedElements = mutableListOf<EditorElement>()
    /**
     * Filled only by cmdShowLayers, with elements that have subElements or stickerTexts. Entries
     * are replaced by id and never removed. forEachAncestor walks it, the checkbox listener reads
     * it, and selectElement sends it along with cmdSelectElements.
     */
    private var elementsById = mutableMapOf<String, EditorElement>()

    override val layout: Int
        get() = R.layout.fragment_static_list

    override fun onCreate(savedInstanceState: Bundle?) {
        // Picks the enum constant by ordinal, so a pager position at or beyond the constant count
        // throws here.
        layerType = LayerType::class.java.enumConstants!![pagePosition]

        super.onCreate(savedInstanceState)

        // The non-null assertion makes a missing "argProject" argument fail at creation.
        project = args.getDeserialized("argProject", object : TypeToken<Project>() {})!!

        // A saved instance state takes precedence over the fragment arguments.
        multiSelect = savedInstanceState?.getBoolean("argMultiSelect") ?: args.getBoolean("argMultiSelect")

        handleScreenArguments(arguments, savedInstanceState)
    }

    override fun refresh() {
        // Jumps back to the top before the reload, so the list does not keep a stale scroll
        // position over new rows.
        scrollTo(0, 0)
        onRefresh()
    }

    override val showsSuggestions: Boolean
        get() = false

    /**
     * Because loading becomes true only after rows arrive, an empty list shows the loading text
     * until the first cmdShowLayers, and shows the no-layers text after it.
     */
    override val emptyTextRes: Int
        get() = if (loading) R.string.no_layers_available else R.string.loading

    override val isBusy: Boolean
        get() = dragging

    override val needsRefresh: Boolean
        get() = isEmpty

    /**
     * On ALL every row uses type 0. On other tabs, rows whose type is not in
     * layerType.elementTypes get type -3 instead of 0; the inner ALL check can never be true on
     * this branch.
     */
    override fun getItemViewType(position: Int): Int {
        return if (layerType == LayerType.ALL)
            0
        else {
            val e = items[position].type
            if (layerType == LayerType.ALL || e in layerType.elementTypes) 0 else -3
        }
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_layer
    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onMenuItemActionCollapse(item: MenuItem?) = true
    override fun onMenuItemActionExpand(item: MenuItem?) = true

    /**
     * Case-insensitive substring match on the element text. An empty query, or an element with
     * null text, is never highlighted.
     */
    override fun isHighlighted(position: Int): Boolean =
        searchQuery.isNotEmpty() && items[position].text?.contains(searchQuery, ignoreCase = true) == true

    override fun onQueryTextSubmit(query: String): Boolean {
        // Non-searchable tabs return false so the submit is not consumed. While a query is active,
        // the scrollbar is kept from fading.
        return if (layerType.searchable) {
            searchQuery = query
            recycler.isScrollbarFadingEnabled = query.isEmpty()
            applySearch()
            true
        } else false
    }

    override fun submitTypeFor(item: Any?) = Search.Submit.SUGGESTION

    override fun onSearchSuggestion(suggestion: String) {}

    override fun submitSearch(query: String) = onQueryTextSubmit(query)

    override fun setUpViews(savedInstanceState: Bundle?) {
        // The recycler must exist before the remaining setup lines, since all of them configure
        // it.
        onCreateRecycler(savedInstanceState)

        if (userVisible)
            onUserVisible()

        // Registers the recycler with this tab's test hook.
        layerType.testElement.set(recycler)

        scrollOffset = dp(16)
        recycler.setVerticalPadding(dp(4))

        // Nested scrolling is off. TouchInterceptor watches every touch to turn a double tap on a
        // row into startEditing, without taking over the touch stream.
        recycler.isNestedScrollingEnabled = false
        recycler.addOnItemTouchListener(TouchInterceptor())

        if (layerType.searchable)
            recycler.addItemDecoration(HighlightDecoration(this, color = colorPrimary))

        // Drag reordering is only wired up on the ALL tab. The drag handle's touch listener
        // depends on the same condition.
        if (layerType == LayerType.ALL) {
            itemTouchHelper = ItemTouchHelper(DragCallback()).also { it.attachToRecyclerView(recycler) }
        }
    }

    override fun refreshFromNetwork() {
        // Resetting loading makes an empty list show the loading text again while the brand kit
        // reloads. The adapter is only refreshed when there is nothing to show.
        loading = false
        if (isEmpty)
            refreshAdapter()

        BrandKitContext.current().load(this, refresh = true) {}
    }

    /**
     * A plain tap replaces the whole selection with this row and clears multi-select, through
     * selectElement.
     */
    override fun onItemClick(v: View, position: Int) {
        selectElement(items[position])
    }

    fun onEventMainThread(event: Event) {
        // Events that arrive after the fragment is detached are ignored. Most handlers compare
        // event.number with hashCode() so that this fragment skips the events it posted itself.
        if (!isAttached)
            return

        when (event.command) {
            "cmdShowThumbnail" -> {
                // event.text carries the element id and event.name carries the new thumbnail URL.
                // Only the matching row is rebound.
                val element = items.firstOrNull { it.id == event.text }

                if (element != null) {
                    element.thumbUrl = event.name
                    notifyItemChanged(items.indexOf(element))
                }
            }
            "cmdSelectElements" -> {
                // Selections posted by this fragment come back here and are skipped, since its own
                // state already reflects them.
                if (event.number != hashCode()) {
                    val wasSelected = getSelectedElements()

                    multiSelect = event.flag == true
                    selectedElements = (event.data as List<EditorElement>).toMutableList()

                    val selection = getSelectedElements()

                    // Only rows whose selection state changed are rebound. The symmetric
                    // difference of, for example, {A, B} and {B, C} is {A, C}.
                    wasSelected.symmetricDifference(selection).forEach {
                        updateItem(it)
                    }

                    // When a single selection grows into a multi-selection, the old single row is
                    // rebound as well, even though it stays selected.
                    if (wasSelected.size == 1 && selection.size > 1)
                        updateItem(wasSelected.single())
                }
            }
            "cmdFoundLayerMatch" -> if (layerType.searchable)
                // event.number is a data position; it is converted to an adapter position and
                // scrolled to scrollOffset pixels below the top.
                scrollTo(toAdapterPosition(event.number), scrollOffset)
            "cmdOpacityChanged",
            "cmdEditorElementUpdated" ->
                handleElementChange(event)
            "cmdUpdateProjectInEditor" ->
                if (event.project == project)
                    // The project is only replaced when the incoming one equals the current one,
                    // so events about another project are ignored.
                    project = event.project!!
            "cmdTextSizeChanged" -> getSelectedElements().filter { it.type == ElementType.text && it.permitted("text_font_size") }.forEach { element ->
                element.textSettings?.textSize = event.number.toFloat()

                val position = items.indexOf(element)
                notifyItemChanged(position)

                // Only selected text elements allowed "text_font_size" are changed. A flag of
                // false skips the ancestor reload, while null or true triggers it.
                if (event.flag != false)
                    reloadElement(element)
            }
            "cmdTextChanged" -> {
                if (event.number != hashCode()) {
                    // With no element in data, event.text is written into every selected text
                    // element permitted "text_change_content". With an element, it was already
                    // changed at its source, so only its row, found by id, is rebound.
                    val element = event.data as? EditorElement

                    if (element == null) {
                        getSelectedElements().filter { it.type.isText && it.permitted("text_change_content") }.forEach { element ->
                            element.text = event.text

                            val position = items.indexOf(element)
                            notifyItemChanged(position)

                            if (event.flag != false)
                                reloadElement(element)
                        }
                    } else {
                        // The row instance in items is preferred over the event's copy, so
                        // notifications and reloads target the displayed row.
                        val synced = items.firstOrNull { it.id == element.id } ?: element
                        val position = items.indexOf(synced)
                        notifyItemChanged(position)

                        if (event.flag != false)
                            reloadElement(synced)
                    }
                }
            }
            "cmdReloadLayer" -> {
                // Both URLs are cleared first, so the next bind of this row requests a new
                // thumbnail instead of drawing the old one.
                items.firstOrNull { it.id == event.text }?.let { element ->
                    element.url = null
                    element.thumbUrl = null

                    // Only a visible row whose content view is the image view goes through the
                    // cancel-and-request path. Off-screen rows are left for their next bind.
                    val holder = getViewHolderAt(items.indexOf(element))
                    val imageView = holder?.contentView() as? ImageView

                    if (holder != null && imageView != null) {
                        val progressBar = holder.dataPosition()?.let { position ->
                            if (items[position].type.isText)
                                holder.progressBar
                            else
                                null
                        }
                        progressBar?.visibility = View.VISIBLE

                        // The pending image load is cancelled before the new thumbnail is
                        // requested, so a late result cannot overwrite it.
                        cancelImageLoad(imageView)

                        Event("cmdRequestThumbnail", element.id).post(0L)
                    }
                }
            }
            "cmdShowLayers" -> {
                // data is the full ordered layer list and extra is the selection. Only group and
                // sticker elements are indexed by id, because only they can be parents.
                val elements = event.data as List<EditorElement>
                selectedElements = (event.extra as List<EditorElement>).toMutableList()
                elements.asSequence().filter {
                    it.subElements != null || it.stickerTexts != null
                }.forEach { element ->
                    elementsById[element.id] = element
                }
                // This keeps the elements list's order, not the order of the selection in extra.
                val newSelection = elements.filter { isSelected(it) }

                if (!multiSelect) {
                    if (newSelection.isNotEmpty()) {
                        val newSubSelection = mutableSetOf<String>()
                        newSelection.forEach { newSubSelection.add(it.id) }
                        // More than one distinct selected id turns multi-select on. One extra id
                        // is allowed when the last selected element's stickerTexts contains the
                        // first. For example, [text, sticker] with the text inside that sticker
                        // stays single, while [textA, textB] becomes multi.
                        if (newSubSelection.size > 1 + if (newSelection.last().stickerTexts?.contains(newSelection.first()) == true) 1 else 0)
                            multiSelect = true
                    }
                }

                // Set before setItems, so the empty-state text is correct from the first layout of
                // the new rows.
                loading = true
                setItems(elements)

                val selection = getSelectedElements()
                // The visible range is read after setItems, so it is measured against the new
                // rows.
                val start = toDataPosition(firstVisiblePosition())
                val end = toDataPosition(lastVisiblePosition())
                // If a selected row is already on screen, the list scrolls to the last such row.
                // Otherwise it scrolls to the first selected row, and not at all when nothing is
                // selected.
                val selected = selection.lastOrNull { isSelected(it) && items.indexOf(it) in start..end }
                if (selected != null) {
                    smoothScrollTo(toAdapterPosition(items.indexOf(selected)), null)
                    return
                }

                val first = selection.firstOrNull()
                if (first != null) {
                    smoothScrollTo(toAdapterPosition(items.indexOf(first)), null)
                }
            }
            "cmdDelayedDeleteElement" -> {
                // Only this fragment's own posts count. The element is reinserted at the data
                // index carried in extra, unless it is already in the list.
                if (event.number == hashCode()) {
                    val element = event.data as? EditorElement
                    if (element != null && element !in items)
                        add(event.extra as Int, element)
                }
            }
            "cmdDeletedElement" -> {
                (event.data as? EditorElement)?.let { eventElement ->

                    val typeSiblingElement = items.firstOrNull {
                        // For a background, the first background row in the list stands in for the
                        // deleted one, matched by type. Any other element is matched by id, and
                        // the event's own element is used when none matches.
                        if (eventElement.type == ElementType.background)
                            it.type == eventElement.type
                        else
                            it.id == eventElement.id
                    } ?: eventElement

                    // Descendant rows are removed one by one before the element itself. A
                    // descendant not in the list is looked up by its own instance.
                    typeSiblingElement.forEachDescendant { subElement ->
                        val descendant = items.firstOrNull { it.id == subElement.id } ?: subElement
                        remove(list.indexOf(descendant))
                    }

                    // With a single background left, only its fill color is cleared
                    if (typeSiblingElement.type == ElementType.background && typeSiblingElement.url == null) {
                        // The count includes this row, so a value of one means it is the only
                        // background. The early return then skips both the removal and the
                        // ancestor reload.
                        val countBackgrounds = items.count { it.type == ElementType.background }
                        if (countBackgrounds <= 1) {
                            if (typeSiblingElement.fillColor != null) {
                                typeSiblingElement.fillColor = null

                                val indexInRecycler = list.indexOf(typeSiblingElement)
                                notifyItemChanged(indexInRecycler)
                            }

                            return
                        }
                    }

                    // The position is taken after the descendants are gone, so it indexes the
                    // shrunken list.
                    val position = items.indexOf(typeSiblingElement)

                    removeItem(position)

                    // The row that moved up into the freed position is rebound. Its connector
                    // views depend on the parentId of the row above, which has just changed.
                    if (typeSiblingElement.parentId != null && layerType == LayerType.ALL) {
                        val nextPosition = position

                        if (nextPosition < items.size)
                            notifyItemChanged(nextPosition)
                    }

                    // Ancestors are still reachable after removal because forEachAncestor reads
                    // elementsById, not items.
                    reloadElement(typeSiblingElement)
                }
            }
            "cmdPhotoUploaded" -> {
                val currentPager = pager
                // Only media posted for this fragment's pager counts; event.number carries the
                // pager's hash code. willReplaceSvgId names the row to replace.
                if (currentPager != null && event.number == currentPager.hashCode()) {
                    event.media!!.let { media ->
                        val element = items.firstOrNull { it.id == media.willReplaceSvgId }

                        if (element != null) {
                            // A background row is only replaced when at least two backgrounds
                            // exist. With one, the handler returns and leaves it unchanged.
                            if (element.type == ElementType.background && items.count { it.type == ElementType.background } < 2)
                                return
                            element.url = media.url
                            element.thumbUrl = media.thumbUrl

                            val position = items.indexOf(element)
                            notifyItemChanged(position)

                            reloadElement(element)
                        }
                    }
                }
            }
            "cmdElementActionSelected" -> if (event.number != hashCode()) {
                // The action always applies to the first selected element, even when several are
                // selected.
                performElementAction(event.data as ElementActionType, selectedElements.firstOrNull())
            }
            "cmdEditorElementsSelected" -> {
                val elements = (event.data as List<EditorElement>).toMutableList()
                // An empty selection from the editor always ends multi-select.
                if (elements.isEmpty())
                    multiSelect = false

                // This is the one-time skip armed by selectElement for a textInsideSticker: the
                // editor's echo that selects only the parent is dropped.
                if (elements.singleOrNull()?.id == pendingParentId) {
                    pendingParentId = null
                    return
                }

                val previousSelected = getSelectedElements()
                selectedElements = elements
                val newSelected = getSelectedElements()

                if (!multiSelect) {
                    fun List<EditorElement>.countUnique() = mutableSetOf<String>().also { unique ->
                        forEach { unique.add(it.id) }
                    }.size

                    if (newSelected.isNotEmpty()) {
                        val uniques = newSelected.countUnique()
                        // Same rule as in cmdShowLayers: more than one distinct id means
                        // multi-select, with one extra id allowed when the last element is the
                        // sticker containing the first.
                        if (uniques > 1 + if (newSelected.last().stickerTexts?.contains(newSelected.first()) == true) 1 else 0)
                            multiSelect = true
                    }
                }

                // Only rows whose membership changed are rebound, plus the formerly single row
                // when the selection grows past one.
                previousSelected.symmetricDifference(newSelected).forEach {
                    updateItem(it)
                }

                if (previousSelected.size == 1 && newSelected.size > 1)
                    updateItem(previousSelected.single())
            }
            "cmdAddLayers" -> {
                val elements = event.data as List<EditorElement>
                val parentId = event.text!!
                // event.text is the parent id. When no row has that id, the new elements go to the
                // top of the list.
                if (items.none { it.id == parentId }) {
                    insertItems(0, elements)
                    return
                }

                // When the parent is present, elements are inserted only if they include a
                // background and fewer than two backgrounds exist. They go in at the current last
                // index, ahead of the last row.
                if (elements.any { it.type == ElementType.background }) {
                    val countBackgrounds = items.count { it.type == ElementType.background }
                    if (countBackgrounds < 2)
                        insertItems(items.lastIndex, elements)
                }
            }
            "cmdMediaSelected" -> {
                val currentPager = pager
                if (currentPager != null && event.number == currentPager.hashCode()) {
                    event.media!!.let { media ->
                        val element = items.firstOrNull { it.id == media.willReplaceSvgId }
                        if (element != null) {
                            // Same pager check and two-background rule as cmdPhotoUploaded. This
                            // path also falls back to fileUrl for both URLs.
                            if (element.type == ElementType.background) {
                                val countBackgrounds = items.count { it.type == ElementType.background }
                                if (countBackgrounds < 2)
                                    return
                            }
                            element.url = media.url ?: media.fileUrl
                            element.thumbUrl = media.thumbUrl ?: media.fileUrl
                            // Newly chosen media starts unflipped, so createCropTransformation
                            // applies no flip to it.
                            element.flippedHorizontally = false
                            element.flippedVertically = false

                            val indexInRecycler = list.indexOf(element)
                            notifyItemChanged(indexInRecycler)

                            reloadElement(element)
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves cmdOpacityChanged and cmdEditorElementUpdated. The element is the row in items with
     * the id of data, else the data element itself, else the row whose id is event.text. Nothing
     * happens when none is found.
     */
    private fun handleElementChange(event: Event) {
        val cmdElement = event.data as? EditorElement
        val element = cmdElement
                ?.let { cmd -> items.firstOrNull { it.id == cmd.id } ?: cmd }
                ?: items.firstOrNull { it.id == event.text }

        if (element != null) {
            // Keep the fill color of the last background layer in sync
            if (element.type == ElementType.background) {
                // The last background row takes the changed background's fill color. Nothing is
                // copied when the changed row is itself that last background.
                val testElement = items.lastOrNull { it.type == element.type }
                if (testElement != null && testElement != element) {
                    testElement.fillColor = element.fillColor

                    val indexInRecycler = list.indexOf(testElement)
                    notifyItemChanged(indexInRecycler)
                }
            }

            // For opacity changes, a visible row gets its alpha set directly instead of a full
            // rebind.
            val justOpacity = event.command == "cmdOpacityChanged"
            // A null flag counts as true here. Only an explicit false skips the delayed reload and
            // reloadElement.
            val reorder = event.flag != false

            if (justOpacity) {
                // Computed as the element's own opacity times every ancestor's opacity, then
                // passed through thumbState.adjustedOpacity.
                val opacity = element.thumbState.adjustedOpacity(element.getMultipliedOpacity())

                // Values up to 1 are applied as alpha: directly on a visible row, or through a
                // rebind when off-screen.
                if (opacity <= 1f) {
                    val holder = getViewHolderAt(items.indexOf(element))

                    if (holder != null) {
                        holder.contentView().alpha = opacity
                    } else {
                        val indexInRecycler = list.indexOf(element)
                        notifyItemChanged(indexInRecycler)
                    }
                } else if (reorder) {
                    // For values above 1, when reorder holds, the row waits 300 ms, is rebound if
                    // off-screen, and then a cmdReloadLayer is posted for it.
                    val capturedElement = element

                    runDelayed(300L) {
                        if (getViewHolderAt(items.indexOf(capturedElement)) == null)
                            updateItem(capturedElement)

                        Event("cmdReloadLayer", capturedElement.id, 0, null, null, null, null, null, null, true).post(0L)
                    }
                }
            } else if (event.flag != true) {
                val indexInRecycler = items.indexOf(element)
                notifyItemChanged(indexInRecycler)
            }

            // justOpacity as all also reloads every descendant after an opacity change, because
            // their multiplied opacity changed too.
            if (reorder)
                reloadElement(element, justOpacity)
        }
    }

    /**
     * Rotation shown in a row is the cumulative rotation over all ancestors, so changing an
     * element means refreshing it and, for groups, its descendants.
     */
    fun propagateRotation(element: EditorElement) {
        when (element.type) {
            // Groups recurse into each descendant present in items, taking subElements, or
            // stickerTexts when those are null.
            ElementType.group -> element.forEachDescendant {
                items.firstOrNull { e -> e.id == it.id }?.also { dynamic ->
                    propagateRotation(dynamic)
                }
            }
            // A visible text row is rotated in place; a single-line text is also centered. When
            // the content is not a TextView, including when the row is off-screen, the row is
            // rebound.
            ElementType.text ->
                getViewHolderAt(items.indexOf(element)).let {
                    if (it != null)
                        // The holder can be null when the row is scrolled away, in which case only
                        // the rebind below applies.
                        it.contentView().rotation = element.getCumulativeRotation()

                    (it?.contentView() as? TextView)?.let { tv ->
                        if (tv.lineCount < 2)
                            tv.gravity = Gravity.CENTER
                    } ?: notifyItemChanged(items.indexOf(element))
                }
            else -> notifyItemChanged(items.indexOf(element))
        }
    }

    /**
     * Long-press on a multi-selectable row enters multi-select. A current selection containing any
     * non-multi-selectable element is cleared first, unless already in multi-select.
     */
    override fun onItemLongClick(v: View, position: Int) {
        val element = items[position]

        if (element.allowMultiSelect()) {
            if (!multiSelect && selectedElements.any { !it.allowMultiSelect() })
                updateSelection(null)

            // Checking the box runs the checkbox listener, which adds the row to the selection and
            // posts cmdSelectElements.
            multiSelect = true
            (v.findViewById<View>(R.id.cbSelected) as? CompoundButton)?.isChecked = true
        } else {
            selectElement(element)
        }
    }

    /**
     * Compares by id, because selectedElements may hold event copies rather than the row
     * instances.
     */
    fun isSelected(element: EditorElement) = selectedElements.any { it.id == element.id }

    /**
     * Returns rows in list order, including every row that shares a selected id.
     */
    fun getSelectedElements() = items.filter { isSelected(it) }

    /**
     * Converts a data position to an adapter position by skipping the header row, when one exists.
     */
    fun getViewHolderAt(position: Int) = recycler.findViewHolderForAdapterPosition(position + if (hasHeader()) 1 else 0) as? ViewHolder

    /**
     * A visible row only has its checkbox and background updated. An off-screen row is fully
     * rebound instead.
     */
    fun setElementSelected(element: EditorElement, selected: Boolean) {
        val position = items.indexOf(element)

        val holder = getViewHolderAt(position)

        if (holder != null)
            holder.setSelected(selected)
        else
            notifyItemChanged(list.indexOf(element))
    }

    /**
     * Always ends multi-select. Visible rows that stay selected keep their look, and the new
     * selection is stored as the row instance from items, not the argument.
     */
    fun updateSelection(newSelection: EditorElement?) {
        multiSelect = false

        getSelectedElements().forEach {
            val selected = newSelection != null && it.id == newSelection.id
            setElementSelected(it, selected)
        }

        selectedElements.clear()

        // With null, the selection is simply emptied. If the id is not in the list,
        // selectedElements stays empty.
        if (newSelection != null) {
            val found = items.firstOrNull { it.id == newSelection.id }
            if (found != null)
                selectedElements.add(found)

            items.filter { it.id == newSelection.id }.forEach { element ->
                setElementSelected(element, true)
            }
        }
    }

    /**
     * Replaces the selection with one element and announces it. The cmdSelectElements handler
     * skips this post because of the hashCode match, and reads the final false as the multi-select
     * flag.
     */
    fun selectElement(element: EditorElement) {
        val previousSingle = selectedElements.singleOrNull()
        updateSelection(element)

        // Arms pendingParentId only when the sticker text is newly selected. Selecting it again
        // leaves the pending skip untouched.
        if (element.type == ElementType.textInsideSticker)
            if (element != previousSingle)
                pendingParentId = element.parentId

        val selected = selectedElements
        val byId = elementsById
        val nRand = hashCode()
        Event("cmdSelectElements", null, nRand, null, selected, byId, null, null, null, false).post(0L)
    }

    override val swipeToRefresh: Boolean
        get() = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Restored in onCreate ahead of the fragment arguments.
        outState.putBoolean("argMultiSelect", multiSelect)

        handleScreenResults(outState)
    }

    /**
     * Visits the parent first, then its parent, and so on. It stops at the first parentId that is
     * null or not in elementsById.
     */
    fun forEachAncestor(element: EditorElement, f: (EditorElement) -> Unit) {
        val parent = elementsById[element.parentId]
        if (parent != null) {
            f(parent)
            forEachAncestor(parent, f)
        }
    }

    /**
     * Depth-first, each child before its own children. Children come from subElements; when those
     * are null and all is false, stickerTexts are used; with all true, sticker texts are never
     * visited.
     */
    fun EditorElement.forEachDescendant(all: Boolean = false, f: (EditorElement) -> Unit) {
        (subElements ?: if (all) null else stickerTexts)?.forEach { descendant ->
            f(descendant)
            descendant.forEachDescendant(all, f)
        }
    }

    /**
     * Sums this element's rotation and every ancestor's. For example, 10 inside a group at 30
     * gives 40.
     */
    fun EditorElement.getCumulativeRotation(): Float {
        var rotation = this.rotation

        forEachAncestor(this) {
            rotation += it.rotation
        }

        return rotation
    }

    /**
     * Multiplies this element's opacity by every ancestor's. For example, 0.5 inside a group at
     * 0.8 gives 0.4.
     */
    fun EditorElement.getMultipliedOpacity(): Float {
        var opacity = this.opacity

        forEachAncestor(this) {
            opacity *= it.opacity
        }

        return opacity
    }

    /**
     * Reloads the parent groups of the element after a short delay, and also its descendants when [all] is set.
     */
    fun reloadElement(element: EditorElement, all: Boolean = false) {
        // On tabs other than ALL, a call without all does nothing. The ancestor walk happens when
        // the 300 ms delay fires, so it uses elementsById as it is then.
        if (all || layerType == LayerType.ALL) {
            runDelayed(300L) {
                if (layerType == LayerType.ALL)
                    forEachAncestor(element) {
                        Event("cmdReloadLayer", it.id).post(0L)
                    }

                // With all set, descendants are visited including sticker texts' exclusion rules
                // of forEachDescendant(true), meaning only subElements chains are reloaded.
                if (all) {
                    element.forEachDescendant(true) {
                        Event("cmdReloadLayer", it.id).post(0L)
                    }
                }
            }
        }
    }

    /**
     * Finds children by parentId among the rows. It removes each descendant from the list and
     * returns them with every child after its own descendants, then the root last when root is
     * true. For a group G with children A and B the result is [A, B, G].
     */
    fun collectSubtree(element: EditorElement, root: Boolean): List<EditorElement> {
        // The filter is evaluated before any removal, so removing rows during the fold does not
        // skip children.
        val subtree = items.filter { it.parentId == element.id }.fold(mutableListOf<EditorElement>()) { newItems, item ->
            newItems.apply { addAll(collectSubtree(item, true)) }
        }

        // With root false, the element stays in the list and only its descendants are removed and
        // returned.
        return if (root)
            subtree + remove(list.indexOf(element))!!
        else
            subtree
    }

    /**
     * Scans downward from just past the moved block for the first top-level row whose bounds
     * overlap the element. Child rows and non-overlapping top-level rows are skipped. A row with
     * null bounds also stops the scan, and the result never exceeds to.
     */
    fun List<EditorElement>.findMoveDownIndex(original: EditorElement, from: Int, newSubtreeCount: Int, yieldTo: Int): Int {
        val bounds = original.bounds
        val subtreeOffset = if (newSubtreeCount > 0) 1 else 0
        // The subtree has already been removed, so the next row sits newSubtreeCount places
        // earlier. For from 5 and a subtree of 2, scanning starts at 4.
        val nextIndex = from + 1 - newSubtreeCount
        var to = yieldTo

        // A negative yieldTo, as when no background exists, means the scan may run to the last
        // row.
        if (to < 0)
            to = lastIndex

        var targetIndex = nextIndex

        if (nextIndex > to)
            return from

        // Without bounds on the element, no scan happens and targetIndex stays at nextIndex, plus
        // the offset when there is a subtree.
        if (bounds != null) {
            while (
                targetIndex <= to &&
                this[targetIndex].let {
                    if (it.parentId == null)
                        it.bounds?.intersect(bounds) == false
                    else
                        true
                }
            ) {
                targetIndex++
            }

            // Lands one past the overlapping row when a subtree is being moved.
            targetIndex += subtreeOffset
        }

        // If nothing overlapped, the element moves just one step. For example, nextIndex 4 with no
        // overlap up to a limit of 9 returns 4, or 5 with a subtree.
        return minOf(if (targetIndex > to) nextIndex + subtreeOffset else targetIndex, to)
    }

    /**
     * Upward counterpart of findMoveDownIndex. It scans from just above the moved block for the
     * first overlapping top-level row, and returns from unchanged when already at the top.
     */
    fun List<EditorElement>.findMoveUpIndex(original: EditorElement, from: Int, newSubtreeCount: Int): Int {
        val bounds = original.bounds
        // Skips the moved element's descendants, which sit directly above it here. For from 6 with
        // 2 descendants, the scan starts at 3.
        var index = from - 1 - newSubtreeCount
        var targetIndex = index

        // Nothing lies above, so the position is unchanged.
        if (index < 0)
            return from

        if (bounds != null) {
            // Child rows are always skipped, and a top-level row with null bounds stops the scan.
            while (targetIndex >= 0 && this[targetIndex].let {
                    if (it.parentId == null)
                        it.bounds?.intersect(bounds) == false
                    else
                        true
                }
            ) {
                targetIndex--
            }
        }

        // If the scan ran off the top without an overlap, the element moves just one row up.
        if (targetIndex >= 0)
            index = targetIndex

        // Steps above the descendant rows of the row found, so the element does not land between a
        // parent and its children. The result is clamped at 0.
        return maxOf(index - countDescendants(this[index], false), 0)
    }

    /**
     * Counts rows linked through parentId, recursively. For a group whose first child has one
     * child and whose second child has none, the result is 3 without the root, or 4 with it.
     */
    fun List<EditorElement>.countDescendants(element: EditorElement, root: Boolean): Int {
        val childCounts = filter { it.parentId == element.id }.map {
            countDescendants(it, true)
        }

        return childCounts.sum() + if (root) 1 else 0
    }

    /**
     * index is -1 when there is no subject or when the subject is not in the list. The ordering
     * branches use that as a guard.
     */
    fun performElementAction(action: ElementActionType, subject: EditorElement?) {
        val index = if (subject == null) -1 else items.indexOf(subject)

        when (action) {
            // Every selected element is refreshed. Only left and right rotations also reload
            // ancestors and all descendants; RotateAll only refreshes the rows.
            ElementActionType.RotateAll, ElementActionType.RotateLeft, ElementActionType.RotateRight ->
                selectedElements.forEach {
                    propagateRotation(it)

                    // RotateAll skips the reload and only updates how the rows are drawn.
                    if (action != ElementActionType.RotateAll)
                        reloadElement(it, all = true)
                }
            ElementActionType.EditText ->
                if (userVisible)
                    getViewHolderAt(index)?.startEditing()
            // Only valid when the subject is not already the first row.
            ElementActionType.BringToFront -> if (subject != null && index > 0) {
                // Removes the subject and its descendants, with descendants first and the subject
                // last.
                val tree = collectSubtree(subject, true)
                // tree.size - 1 is the descendant count, which findMoveUpIndex skips over when
                // starting its scan.
                val newTop = items.findMoveUpIndex(subject, index, tree.size - 1)

                insertItems(newTop, tree)
                // Every row from the new position down is rebound, since their neighbours and
                // connector lines changed.
                notifyItemRangeChanged(newTop, items.size - newTop)
                smoothScrollTo(toAdapterPosition(newTop), null)
            }
            // Nothing moves when the subject already sits on or below the row just above the first
            // background, or on the last row when no background exists.
            ElementActionType.SendToBack -> {
                val firstBackground = items.indexOfFirst { it.type == ElementType.background }
                // With no background, firstSticker is the last index; otherwise it is the row just
                // above the first background.
                val firstSticker = firstBackground.let { if (it < 0) items.lastIndex else it - 1 }

                if (subject != null && index < firstSticker) {
                    val tree = collectSubtree(subject, true)
                    // firstBackground was read before the subtree was removed, so subtracting
                    // tree.size gives the background's new index. A background at 10 with a 2-row
                    // tree ends at 8.
                    val newBase = items.findMoveDownIndex(subject, index, tree.size, firstBackground - tree.size)

                    insertItems(newBase, tree)
                    notifyItemRangeChanged(newBase, items.size - newBase)
                    smoothScrollTo(toAdapterPosition(newBase), null)
                }
            }
            // Moves the subject with its subtree to the very top and rebinds the whole list.
            ElementActionType.SendToTop -> if (subject != null && index > 0) {
                val tree = collectSubtree(subject, true)
                insertItems(0, tree)
                notifyItemRangeChanged(0, items.size)
                smoothScrollTo(toAdapterPosition(0), null)
            }
            // Moves the subject and its subtree to just above the first background, or to the end
            // of the list when there is none.
            ElementActionType.SendToBottom -> {
                val firstBackground = items.indexOfFirst { it.type == ElementType.background }
                val firstSticker = firstBackground.let { if (it < 0) items.lastIndex else it - 1 }

                if (subject != null && index < firstSticker) {
                    val tree = collectSubtree(subject, true)
                    // The background index is looked up again after removal, since removing the
                    // tree shifted it.
                    val top = if (firstBackground >= 0)
                        items.indexOfFirst { it.type == ElementType.background }.also {
                            insertItems(it, tree)
                        }
                    else {
                        // With no background, the tree is appended and top stays -1, so no range
                        // rebind happens, only the scroll.
                        addItems(tree)
                        firstBackground
                    }

                    if (top > -1)
                        notifyItemRangeChanged(top, items.size - top)
                    smoothScrollTo(toAdapterPosition(items.lastIndex), null)
                }
            }
            // Only multi-selectable subjects count. The first use switches on multi-select and
            // rebinds all rows; later uses only show a hint when this tab is visible.
            ElementActionType.Group -> if (subject != null && subject.allowMultiSelect()) {
                if (!multiSelect) {
                    multiSelect = true
                    refreshAdapter()
                } else if (userVisible) {
                    toolbarActivity?.showSnackbar(R.string.tap_a_check_box_to_add_that_element_to_your_selection, color = colorPrimary)
                }
            }
            // Ungrouping clears parentId on every row and indexed element whose parent is the
            // group, then refreshes the actions each one offers. For any other subject the rows
            // are reloaded.
            ElementActionType.Ungroup ->
                if (subject?.type == ElementType.group) {
                    val group = selectedElements.single()

                    (items + elementsById.values).forEach {
                        // The same element can appear in both items and elementsById, so it may be
                        // updated twice.
                        if (it.parentId == group.id) {
                            it.parentId = null
                            it.updateApplicableActions(lifecycleActivity)
                        }
                    }

                    refreshAdapter()
                } else
                    reloadItems()
            else -> {}
        }
    }

    /**
     * Binds one layer row. The same holder is reused for text and image elements, so bind resets
     * every view it touches.
     */
    inner class ViewHolder(view: View) : RecyclerScreenFragment<EditorElement>.BaseViewHolder(view, true) {
        /**
         * Connector views that draw the parent and child tree lines. They are only updated on the
         * ALL tab.
         */
        val parentHorizontal = view.findViewById<View>(R.id.vParentHorizontal)
        val parentVertical = view.findViewById<View>(R.id.vParentVertical)
        val childHorizontal = view.findViewById<View>(R.id.vChildHorizontal)
        val childVertical = view.findViewById<View>(R.id.vChildVertical)
        val childAnother = view.findViewById<View>(R.id.vChildAnother)

        /**
         * box carries the row background: the selected drawable or the gray color.
         */
        val box = view.findViewById<View>(R.id.flBox)
        val dragHandle = view.findViewById<View>(R.id.ivDragHandle)
        val checkBox = view.findViewById<CompoundButton>(R.id.cbSelected)
        val textField = view.findViewById<EditText>(R.id.etText)
        val imageView = view.findViewById<ImageView>(R.id.ivImage)
        val errorView = view.findViewById<TextView>(R.id.tvError)
        val progressBar = view.findViewById<View>(R.id.progressBar)
        /**
         * Shared with imageView sizing: bind adds or removes ALIGN_BOTTOM on these params
         * depending on whether the row is a plain background.
         */
        val imageLayoutParams = box.layoutParams as RelativeLayout.LayoutParams
        /**
         * Total horizontal space not available to the image. The drag handle share, padding plus
         * 20dp, counts twice on the ALL tab. bind subtracts this from the screen width to size
         * images.
         */
        val horizontalPadding =
            (itemView.paddingLeft + itemView.paddingRight) +
            (box.paddingLeft + box.paddingRight) +
            ((imageView.layoutParams as ViewGroup.MarginLayoutParams).let { it.leftMargin + it.rightMargin }) +
            ((dragHandle.paddingLeft + dragHandle.paddingRight + dp(20)) * if (layerType == LayerType.ALL) 2 else 1)
        /**
         * The unselected row color; its brightness is cached for applyBackgroundTint.
         */
        val grayColor = view.colorCompat(R.color.gray1)
        val grayBrightness = grayColor.brightness

        /**
         * Hold the text field's movement method and key listener while it is not editable, and put
         * them back when editing starts.
         */
        var movementMethod: MovementMethod? = null
        var keyListener: KeyListener? = null

        /**
         * Builds the transformation applied to thumbnails and placeholders. It returns null when
         * there is no crop, no flip and no rotation.
         */
        fun createCropTransformation(
            element: EditorElement,
            isHorizontalFlip: Boolean = element.flippedHorizontally,
            isVerticalFlip: Boolean = element.flippedVertically,
            rotation: Float = element.getCumulativeRotation(),
            uncrop: Boolean = false
        ): CropTransformation? {
            val cropRect = element.originalBounds
            val cropRatio = element.cropArea

            // A crop applies when both rectangles exist and differ, or when uncrop is set.
            return if (cropRect != null && cropRatio != null && (uncrop || cropRect != cropRatio)) {
                val xOffset = cropRatio.left - cropRect.left
                val yOffset = cropRatio.top - cropRect.top
                val width = cropRect.width()
                val height = cropRect.height()
                // Offsets and sizes are fractions of the original bounds. Original (0,0,200,100)
                // with crop (50,25,150,75) gives 0.25, 0.25, 0.5 and 0.5.
                CropTransformation(xOffset / width, yOffset / height, cropRatio.width() / width, cropRatio.height() / height).also { crop ->
                    crop.setFlip(isHorizontalFlip, isVerticalFlip, CropTransformation.FlipMode.BEFORE_CROP_AND_ROTATE)
                    // A NaN or infinite rotation is replaced with 0.
                    crop.rotation = if (crop.isNanOrInfinite(rotation)) 0f else rotation
                }
            } else {
                // Without a crop, a transform is still built when there is a flip or a nonzero
                // rotation.
                if (isHorizontalFlip || isVerticalFlip || rotation != 0f)
                    CropTransformation(1f, 1f).also { crop ->
                        crop.setFlip(isHorizontalFlip, isVerticalFlip, CropTransformation.FlipMode.BEFORE_CROP_AND_ROTATE)
                        crop.rotation = if (crop.isNanOrInfinite(rotation)) 0f else rotation
                    }
                else
                    null
            }
        }

        /**
         * Set while setSelected changes the checkbox, so programmatic changes are not handled as
         * user taps.
         */
        private var suppressCheckListener = false

        init {
            // Registers the checkbox and text field with the cell test hooks.
            com.dorderio.app.utilities.test.layers.cell.checkBox.select.set(checkBox)
            com.dorderio.app.utilities.test.layers.cell.textField.text.set(textField)

            // Turns user checkbox taps into a selection change, rebinds the rows affected, and
            // posts cmdSelectElements with this fragment's hash code and the multi-select state.
            checkBox.setOnCheckedChangeListener { _, checked ->
                if (suppressCheckListener)
                    return@setOnCheckedChangeListener

                val i = dataPosition()
                val element = i?.let { this@Layers.items[it] }
                val wasSelected = getSelectedElements().toMutableList()

                // Ignored when the holder is unbound, or when checking a row that is not
                // multi-selectable. Unchecking is always handled.
                if (i != null && element != null && (!checked || element.allowMultiSelect())) {
                    var handled = false

                    if (checked) {
                        // A selection that includes any non-multi-selectable element is replaced,
                        // not extended.
                        if (wasSelected.isNotEmpty() && wasSelected.any { !it.allowMultiSelect() }) {
                            // Replace existing single selection with the element being selected
                            multiSelect = false
                            selectedElements.clear()
                            selectedElements.add(element)
                            box.setBackgroundRes(R.drawable.selected_layer_background)
                            handled = true
                        }
                    }

                    if (!handled) {
                        // Adding to a non-empty selection turns on multi-select. The element is
                        // removed and re-added so it ends up last.
                        if (checked && !wasSelected.contains(element)) {
                            // Add the element to a single or multi-selection
                            if (wasSelected.isNotEmpty())
                                multiSelect = true

                            // Ensure the newest selection is added to the end of selectedElements
                            selectedElements.removeAll { it == element }
                            selectedElements.add(element)
                            box.setBackgroundRes(R.drawable.selected_layer_background)
                        } else if (!checked && wasSelected.size == 1) {
                            // Unchecking the only selected row clears everything. wasSelected is
                            // emptied afterwards, so the rows are not rebound a second time below.
                            updateSelection(null)
                            wasSelected.clear()
                        } else {
                            // Unchecking one member of a multi-selection just drops it by id.
                            // Multi-select stays on even if one row is left.
                            if (!checked && selectedElements.any { it.id == element.id }) {
                                // Remove the element from a multi-selection
                                selectedElements.removeAll { it.id == element.id }
                                handled = true
                            }

                            // Checking a row that is already selected returns without posting
                            // anything.
                            if (!handled) {
                                if (checked)
                                    return@setOnCheckedChangeListener
                                if (!wasSelected.contains(element))
                                    return@setOnCheckedChangeListener
                                val parent = elementsById[element.parentId]
                                if (parent != null) {
                                    selectedElements.removeAll { it.id == parent.id }
                                    selectedElements.addAll(parent.subElements.orEmpty().filter { it.id != element.id })
                                    getSelectedElements().filter { it !in wasSelected }.forEach { updateItem(it) }
                                } else {
                                    updateSelection(null)
                                    wasSelected.clear()
                                }
                            }
                        }
                    }

                    // Refresh the rows that were selected before
                    wasSelected.forEach { group ->
                        updateItem(group)
                    }

                    // The final argument becomes the event flag, which the cmdSelectElements
                    // handler reads as the multi-select state.
                    Event("cmdSelectElements", null, this@Layers.hashCode(), null, selectedElements, elementsById, null, null, null, multiSelect).post(0L)
                }
            }

            textField.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    // Losing focus ends editing and hides the keyboard. The row's ancestors are
                    // then reloaded, since the text may have changed.
                    setEditable(false)
                    v.hideKeyboard()

                    dataPosition()?.let { i ->
                        this@Layers.items[i]?.let { this@Layers.reloadElement(it) }
                    }
                }
            }
            textField.addTextChangeListener { text ->
                if (isEditing())
                    // Only fires while editing, so setText calls made during bind do not send
                    // events. The post carries this fragment's hash code so its own cmdTextChanged
                    // handler skips it.
                    dataPosition()?.let { i ->
                        val element = this@Layers.items[i]
                        element.text = text.toString()
                        Event("cmdTextChanged", element.text, this@Layers.hashCode(), null, element).post(0L)
                    }
            }

            // On ALL, a touch down on the handle selects the row, ends any text editing and starts
            // the drag. Every touch on the handle is consumed. On other tabs the handle is hidden.
            if (layerType == LayerType.ALL)
                view.findViewById<View>(R.id.rlDragHandle).setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        dataPosition()?.let { i ->
                            v.performClick()
                            selectElement(this@Layers.items[i])
                            if (isEditing())
                                textField.clearFocus()
                            itemTouchHelper?.startDrag(this@ViewHolder)
                        }
                    }

                    // Returning true for every action keeps the row's click handling from also
                    // seeing handle touches.
                    true
                }
            else
                dragHandle.visibility = View.GONE
        }

        /**
         * Binds every view for both kinds of row, since holders are recycled between text and
         * image elements.
         */
        override fun bind(position: Int, item: EditorElement) {
            val element = item

            // INVISIBLE rather than GONE keeps rows aligned whether or not they have a checkbox.
            checkBox.visibility = if (element.allowMultiSelect()) View.VISIBLE else View.INVISIBLE
            setSelected(isSelected(element))

            // The background follows the checkbox state that setSelected just set.
            if (checkBox.isChecked) {
                box.setBackgroundRes(R.drawable.selected_layer_background)
            } else
                box.setBackgroundColorCompat(grayColor)

            if (layerType == LayerType.ALL) {

                // The handle is visible only when the element offers LayerOrderAll, the same test
                // getDragDirs uses to allow a drag.
                dragHandle.visibility = if (element.applicableActions.any { it.type == ElementActionType.LayerOrderAll })
                    View.VISIBLE
                else
                    View.INVISIBLE

                // Parent lines show when the element has children or sticker texts; child lines
                // show when it has a parent.
                parentHorizontal.visibility = if (element.subElements.isNullOrEmpty() && element.stickerTexts.isNullOrEmpty()) View.GONE else View.VISIBLE
                parentVertical.visibility = parentHorizontal.visibility

                childHorizontal.visibility = if (element.parentId == null) View.GONE else View.VISIBLE
                childVertical.visibility = childHorizontal.visibility
                // The extra child line shows only when the row above shares this row's parent.
                childAnother.visibility = if (element.parentId != null) {
                    if (this@Layers.items.getOrNull(position - 1)?.parentId == element.parentId) View.VISIBLE else View.GONE
                } else {
                    View.GONE
                }
            }

            // Every bind starts read-only, so a recycled holder never stays in editing mode.
            setEditable(false)

            // Text rows show the text field and reset the image views. Image rows do the opposite
            // below.
            if (element.type.isText) {
                textField.visibility = View.VISIBLE
                imageView.visibility = View.GONE
                imageView.setImageDrawable(null)
                errorView.visibility = View.GONE
                progressBar.visibility = View.GONE

                // Empty text shows the untitled string wrapped in angle brackets.
                val text = if (element.text.isNullOrEmpty())
                    "<${string(R.string.untitled)}>"
                else
                    element.text!!

                // An unparsable or missing fill color falls back to black. It is used both for the
                // text and for choosing a contrasting background.
                val fillColor = colorOrNull(element.fillColor) ?: Color.BLACK
                applyBackgroundTint(fillColor)
                textField.clearFocus()
                textField.setTextColorCompat(fillColor)
                textField.alpha = element.getMultipliedOpacity()

                if (element.textSettings != null) {
                    // The size is clamped in pixels between sp(12f) and the text_size_max integer
                    // resource. If sp(12f) were 36, a size of 20 would become 36.
                    var textSize = element.textSettings!!.textSize
                    val minTextHeight = sp(12f)
                    val maxTextHeight = integer(R.integer.text_size_max).toFloat()

                    if (textSize < minTextHeight)
                        textSize = minTextHeight
                    else if (textSize > maxTextHeight)
                        textSize = maxTextHeight

                    // With the uppercase setting, every run of characters between newlines gets
                    // its own bullet span in the fill color. The gap equals the text size and the
                    // radius is an eighth of it, so a size of 40 gives gap 40 and radius 5.
                    textField.setText(if (element.textSettings!!.uppercase) {
                        val spannableBuilder = SpannableString(text)
                        val lines = Pattern.compile("[^\n]+").matcher(text)
                        while (lines.find()) {
                            spannableBuilder.setSpan(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        // The color and radius BulletSpan constructor exists from
                                        // API 28; older systems use BulletSpanCompat with the same
                                        // arguments.
                                        BulletSpan(
                                                textSize.toInt(),
                                                fillColor,
                                                (textSize / 8).toInt()
                                        )
                                    } else
                                        BulletSpanCompat(
                                                textSize.toInt(),
                                                fillColor,
                                                (textSize / 8).toInt()
                                        ),
                                    lines.start(),
                                    lines.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        spannableBuilder
                    } else text)

                    // Pixel units match the clamped value above.
                    textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

                    // paragraphSpacing is added as extra pixels between lines, with the
                    // line-height multiplier kept at 1.
                    textField.setLineSpacing(
                            element.textSettings!!.paragraphSpacing,
                            1f
                    )

                    // letterSpacing is in ems, so pixel spacing is divided by the text size. For
                    // example, 4 at size 40 gives 0.1.
                    textField.letterSpacing = element.textSettings!!.letterSpacing / textSize

                    // Underline is switched on or off explicitly, so a recycled row does not keep
                    // the previous element's state.
                    textField.paintFlags =
                            if (element.textSettings!!.underlined) {
                                textField.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                            } else {
                                textField.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                            }

                    // justificationMode exists from API 26. Flush alignment uses inter-word
                    // justification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        textField.justificationMode =
                            if (element.textSettings!!.alignment == TextSettings.Alignment.flush)
                                Layout.JUSTIFICATION_MODE_INTER_WORD
                            else
                                Layout.JUSTIFICATION_MODE_NONE
                    }

                    // The spinner stays up until the font callback runs.
                    progressBar.visibility = View.VISIBLE

                    // The previous row's typeface is cleared first. The callback only applies the
                    // font if the holder is still bound to this position, but hides the spinner
                    // either way.
                    textField.setTypeface(null)
                    // Without a lifecycle activity, bind returns here, before the font is
                    // requested.
                    Fonts.loadFont(lifecycleActivity ?: return, element.textSettings!!.font.family, element.textSettings!!.font.variant) { typeface ->
                        if (dataPosition() == position) {
                            textField.setTypeface(typeface, if (element.textSettings?.italic == true) Typeface.ITALIC else Typeface.NORMAL)
                            textField.setTextColorCompat(fillColor)
                        }

                        progressBar.visibility = View.GONE
                    }
                } else {
                    progressBar.visibility = View.GONE

                    // Without text settings, the field gets fixed defaults of 16sp, no extra
                    // spacing, no underline and no justification.
                    textField.setText(text)
                    textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    textField.setLineSpacing(0f, 1f)
                    textField.letterSpacing = 0f
                    textField.paintFlags = textField.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        textField.justificationMode = Layout.JUSTIFICATION_MODE_NONE
                    textField.setTypeface(null, Typeface.NORMAL)
                }
            } else {
                // Image rows: the text field is hidden and the image is sized and loaded below.
                textField.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                // Undoes the bottom alignment that a plain background row may have left on this
                // recycled holder.
                imageLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)

                // "failed" and "deleted" are treated as having no URL.
                val layerUrl = element.layerUrl.takeUnless { it == "failed" || it == "deleted" }

                // A plain background fills the row. Otherwise the height follows the aspect ratio
                // of the crop area, or else the size, scaled to the free width. For example, 1000
                // pixels of width and a 400 by 200 crop give 500. The height is capped by the
                // screen height minus two tab bars and the editor bar.
                imageView.layoutParams.height = if (element.type == ElementType.background && layerUrl == null)
                    ViewGroup.LayoutParams.MATCH_PARENT
                else if (element.cropArea != null || element.size != null) {
                    ((screenSize.x - horizontalPadding).toFloat().let { horizontalFill ->
                        element.cropArea
                                ?.let { crop -> (crop.height() * horizontalFill / crop.width()).toInt() }
                                ?: element.size?.let { size -> (size.height * horizontalFill / size.width).toInt() }
                    } ?: ViewGroup.LayoutParams.WRAP_CONTENT)
                        .coerceAtMost(screenSize.y - dimen(R.dimen.tab_layout_height) * 2 - dimen(R.dimen.editor_bar_size))
                } else
                    ViewGroup.LayoutParams.WRAP_CONTENT

                // Clears any background color left by a previous background row.
                imageView.background = null
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                errorView.visibility = View.GONE

                val thumbFile = element.thumbFile

                // Cases are tried in order. A thumbnail file on disk wins, then the "<data>"
                // marker, plain backgrounds, loadable URLs, inline data, image elements, and
                // finally anything else.
                when {
                    thumbFile.exists() ->
                        showThumbnail(position, element, thumbFile)
                    // A transparent drawable holds the place while a thumbnail is requested.
                    layerUrl == "<data>" -> {
                        imageView.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                        requestThumbnailIfNeeded(position, element)
                    }
                    element.type == ElementType.background && layerUrl == null -> {
                        // A plain background row stretches down to the buttons and shows its fill
                        // color with a label.
                        imageLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.llButtons)
                        box.requestLayout()

                        val fillColor = colorOrNull(element.fillColor)
                        if (fillColor != null)
                            imageView.setBackgroundColorCompat(fillColor)

                        errorView.setTextRes(R.string.background)
                        // The label is white on dark or missing colors, where brightness is below
                        // 0.1, and black otherwise.
                        errorView.setTextColorCompat(if (fillColor == null || fillColor.brightness < 0.1) Color.WHITE else Color.BLACK)
                        errorView.visibility = View.VISIBLE
                        // Any load still running for this recycled view is cancelled, so it cannot
                        // replace the cleared image.
                        cancelImageLoad(imageView)
                        imageView.setImageDrawable(null)
                        imageView.alpha = 1f
                    }
                    // Web URLs, file: URLs and absolute paths are loaded with the crop transform.
                    // A failure shows the placeholder only if the holder still shows this
                    // position.
                    layerUrl?.isUrl() == true || layerUrl?.startsWith("file:") == true || layerUrl?.startsWith('/') == true -> {
                        imageView.alpha = element.getMultipliedOpacity()
                        loadUrl(layerUrl, imageView, null, this, {
                            createCropTransformation(element)?.let { crop -> it.transform(crop) }
                        }) { success ->
                            if (!success && dataPosition() == position)
                                showImagePlaceholder(position, element)
                        }
                    }
                    // Any other value is decoded as Base64 from after the first comma, on a
                    // background thread.
                    layerUrl != null -> {
                        logDebug("Decoding thumbnail")

                        cancelImageLoad(imageView)

                        imageView.setImageDrawable(null)
                        imageView.alpha = element.thumbState.adjustedOpacity(element.getMultipliedOpacity())

                        bgThread {
                            val bitmap = try {
                                // Base64.decode throws IllegalArgumentException on bad input,
                                // which is turned into null. decodeByteArray returns null for
                                // undecodable bytes.
                                val bytes = Base64.decode(layerUrl.substringAfter(','), Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            } catch (e: IllegalArgumentException) {
                                null
                            }

                            // The result is applied on the view's thread, and only if the holder
                            // still shows this position. A null bitmap falls back to requesting a
                            // thumbnail.
                            imageView.post {
                                if (dataPosition() == position) {
                                    if (bitmap != null)
                                        imageView.setImageBitmap(bitmap)
                                    else
                                        requestThumbnailIfNeeded(position, element)
                                }
                            }
                        }
                    }
                    // An image with no usable source shows the placeholder while a thumbnail is
                    // requested.
                    element.type == ElementType.image -> {
                        showImagePlaceholder(position, element)
                        requestThumbnailIfNeeded(position, element)
                    }
                    else -> {
                        imageView.setImageDrawable(null)
                        requestThumbnailIfNeeded(position, element)
                    }
                }
            }
        }

        /**
         * Loads the placeholder with the same crop transform as the real image, so it keeps the
         * row's shape. The label names images, or says the load failed for other types.
         */
        fun showImagePlaceholder(position: Int, element: EditorElement) {
            imageView.alpha = 1f
            // The spinner is hidden on completion only when the holder still shows this position.
            loadDrawable(R.drawable.image_placeholder, imageView, null, this, {
                createCropTransformation(element)?.let { crop -> it.transform(crop) }
            }) {
                if (dataPosition() == position)
                    progressBar.visibility = View.GONE
            }
            errorView.setTextRes(
                if (element.type == ElementType.image)
                    R.string.image
                else
                    R.string.failed_to_load_image
            )
            errorView.setTextColorCompat(Color.WHITE)
            errorView.visibility = View.VISIBLE
        }

        /**
         * Draws a thumbnail file with the multiplied opacity. An adjusted opacity above 1 shows
         * the placeholder instead of the file.
         */
        fun showThumbnail(position: Int, element: EditorElement, file: File) {
            val thumbState = element.thumbState
            val opacity = thumbState.adjustedOpacity(element.getMultipliedOpacity())

            imageView.setImageDrawable(null)
            imageView.alpha = opacity

            // A failed file load falls back to the placeholder, if the holder still shows this
            // position.
            if (opacity <= 1f) {
                loadFile(file, imageView, null, this, {
                    createCropTransformation(element)?.let { crop -> it.transform(crop) }
                }) { success ->
                    if (!success && dataPosition() == position)
                        showImagePlaceholder(position, element)
                }
            } else {
                showImagePlaceholder(position, element)
            }
        }

        /**
         * Posts cmdRequestThumbnail and retries every 5 seconds while the holder still shows this
         * position and thumbUrl stays null.
         */
        fun requestThumbnailIfNeeded(position: Int, element: EditorElement) {
            // The "failed" and "deleted" markers stop any request, which also ends the retry loop.
            if (element.thumbUrl != "failed" && element.thumbUrl != "deleted") {
                cancelImageLoad(imageView)
                box.requestLayout()

                Event("cmdRequestThumbnail", element.id).post(0L)

                // Retries stop once the holder is rebound to another position or a thumbnail URL
                // arrives.
                runDelayed(5000L) {
                    if (dataPosition() == position && element.thumbUrl == null)
                        requestThumbnailIfNeeded(position, element)
                }
            }
        }

        /**
         * The text field for text elements; the image view for everything else, including when the
         * holder is unbound.
         */
        fun contentView(): View {
            val i = dataPosition()

            val element = i?.let { this@Layers.items[it] }

            return if (element == null || !element.type.isText)
                imageView
            else
                textField
        }

        /**
         * Editing requires both enabled and focused; a field that is only enabled does not count.
         */
        fun isEditing(): Boolean = textField.isEnabled && textField.isFocused

        @SuppressLint("RtlHardcoded")
        fun applyTextAlignment() {
            // Left and right are absolute directions, flush uses START, and anything else,
            // including an unbound holder, centers the text. All are vertically centered.
            textField.gravity = dataPosition()?.let { items[it] }?.textSettings?.alignment.let {
                when (it) {
                    TextSettings.Alignment.left -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                    TextSettings.Alignment.right -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
                    TextSettings.Alignment.flush -> Gravity.START or Gravity.CENTER_VERTICAL
                    else -> Gravity.CENTER
                }
            }
        }

        fun setEditable(editable: Boolean) {
            // setTextIsSelectable itself changes focusability, clickability and the movement
            // method. The flags and the method stash below therefore come after it and override
            // what it set.
            textField.setTextIsSelectable(true)
            textField.isEnabled = editable
            textField.isClickable = editable
            textField.isLongClickable = editable
            textField.isFocusable = editable
            textField.isFocusableInTouchMode = editable
            // Editing always shows the text upright, whatever the element's rotation.
            textField.rotation = 0f

            applyTextAlignment()

            // Restores the stashed movement method and key listener once, then clears the stash so
            // the next read-only switch can save them again.
            if (editable) {
                movementMethod?.let {
                    textField.movementMethod = it
                    movementMethod = null
                }

                keyListener?.let {
                    textField.keyListener = it
                    keyListener = null
                }
            } else {
                // Read-only mode removes the key listener and movement method so the field cannot
                // take input, keeping them for later.
                if (textField.movementMethod != null) {
                    movementMethod = textField.movementMethod
                    textField.movementMethod = null
                }

                if (textField.keyListener != null) {
                    keyListener = textField.keyListener
                    textField.keyListener = null
                }
            }

            textField.isFocusable = editable

            if (editable)
                // The cursor starts at the end of the text.
                textField.setSelection(textField.text.length)
        }

        /**
         * Updates the checkbox without triggering its listener, then restyles the row.
         */
        fun setSelected(selected: Boolean) {
            suppressCheckListener = true
            checkBox.isChecked = selected
            suppressCheckListener = false
            if (selected) {
                box.setBackgroundRes(R.drawable.selected_layer_background)

                // The selected drawable gets a 1dp stroke in the highlight color when it is a
                // GradientDrawable.
                lifecycleActivity?.highlightColor()?.let { color ->
                    (box.background as? GradientDrawable)?.setStroke(dp(1), color)
                }
            } else
                box.setBackgroundColorCompat(grayColor)

            val i = dataPosition()
            val element = i?.let { this@Layers.items[it] }

            // Text rows re-tint their background for contrast. When deselected, they lose focus
            // and go back to upright with their alignment.
            if (element != null && element.type != null && element.type.isText) {
                val color = colorOrNull(element.fillColor) ?: Color.BLACK
                applyBackgroundTint(color)
                if (!selected) {
                    textField.clearFocus()
                    textField.rotation = 0f
                    applyTextAlignment()
                }
            }
        }

        /**
         * Swaps in a contrasting background only when the text color's brightness is within 0.1 of
         * the row gray. Other colors leave the background as it is.
         */
        fun applyBackgroundTint(color: Int) {
            // Colors too close to the row's gray get a contrasting background
            if (abs(color.brightness - grayBrightness) < 0.1) {
                // gray8 in night mode, gray4 otherwise.
                val background = colorOf(if (isNightMode) R.color.gray8 else R.color.gray4)

                if (checkBox.isChecked) { // Recolor the selected background instead of replacing it
                    // mutate() keeps the color change from reaching other rows that share the same
                    // drawable resource.
                    val drawable = box.background.mutate()

                    val shape = drawable as? ShapeDrawable
                    if (shape != null)
                        shape.paint.color = background
                    else
                        (drawable as? GradientDrawable)?.setColor(background)

                    box.background = drawable
                } else
                    box.setBackgroundColorCompat(background)
            }
        }

        /**
         * Editable text opens for editing: it selects the row, posts cmdEditElement and focuses
         * the field after a delay. Other rows are only selected, and top-level rows offering Crop
         * also post a crop action.
         */
        fun startEditing() {
            val n = dataPosition()
            val element = n?.let { this@Layers.items[it] }

            // Only text elements with no text options that report isEditable can be edited inline.
            if (element != null && element.type != null && element.type.isText && (element.textOptions().isNullOrEmpty() && element.isEditable())) {
                // The focus delay is 100 ms when this element was already the whole selection, and
                // 500 ms otherwise. Focus is requested only if the holder still shows the same
                // position.
                val shouldScroll = selectedElements.isNotEmpty() && selectedElements.all { it.id == element.id }

                setEditable(true)
                selectElement(element)
                Event("cmdEditElement", element).post(0L)

                runDelayed(if (shouldScroll) 100L else 500L) {
                    if (dataPosition() == n)
                        textField.requestFocus()
                }
                return
            }

            if (element != null) {
                selectElement(element)

                // Only top-level elements offering Crop start cropping.
                if (element.parentId == null && element.applicableActions.any { it.type == ElementActionType.Crop })
                    Event("cmdExecuteElementAction", null, this@Layers.hashCode(), null, ElementActionType.Crop).post(0L)
            }
        }
    }

    override val searchDelay: Long
        get() = 200L

    override val searchAsYouType: Boolean
        get() = true

    /**
     * Allows up and down drags with no swipe. fromPosition keeps the adapter position where the
     * drag began and toPosition the last accepted target; both reset in clearView.
     */
    inner class DragCallback : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or
        ItemTouchHelper.DOWN,
        0
    ) {
        private var fromPosition = RecyclerView.NO_POSITION
        private var toPosition = RecyclerView.NO_POSITION

        /**
         * A drag is refused for foreign holders, for rows being edited, and for elements without
         * LayerOrderAll.
         */
        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (
                viewHolder !is ViewHolder ||
                viewHolder.isEditing() ||
                items.getOrNull(toDataPosition(viewHolder.adapterPosition))?.applicableActions?.any { it.type == ElementActionType.LayerOrderAll } != true
            )
                0
            else
                super.getDragDirs(recyclerView, viewHolder)
        }

        /**
         * A move is accepted only when the target equals the index the overlap scan would choose,
         * so rows that do not visually overlap are passed over. The row is moved in items
         * directly, and a SendToBack or BringToFront action is posted with this fragment's hash
         * code.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val adapterPosition = viewHolder.adapterPosition
            val targetAdapterPosition = target.adapterPosition

            val fromPos = toDataPosition(adapterPosition)
            val toPos = toDataPosition(targetAdapterPosition)
            val element = items.getOrNull(fromPos)
            val targetElement = items.getOrNull(toPos)

            // Remembers the first adapter position of this drag.
            if (fromPosition < 0)
                fromPosition = adapterPosition

            if (viewHolder is ViewHolder && target is ViewHolder &&
                element != null && targetElement != null) {
                // Moving down may not go past the row just above the first background, or past the
                // last row when there is none.
                if (targetAdapterPosition >= adapterPosition) {
                    val firstBackground = items.indexOfFirst { it.type == ElementType.background }
                    // With no background, firstBackground - 1 is -2, which findMoveDownIndex
                    // treats as the last row.
                    val newPos = items.findMoveDownIndex(element, fromPos, 0, firstBackground - 1)

                    // Any other target is refused, and ItemTouchHelper keeps the row where it is.
                    if (toPos == newPos) {
                        toPosition = targetAdapterPosition

                        // Moves only the dragged row; clearView puts its descendants back
                        // afterwards.
                        items.add(newPos, items.removeAt(fromPos))

                        notifyItemMoved(adapterPosition, targetAdapterPosition)

                        Event("cmdExecuteElementAction", null, this@Layers.hashCode(), null, ElementActionType.SendToBack).post(0L)

                        return true
                    }
                } else {
                    // Descendants are only skipped while the drag is still at its starting row
                    val newPos = items.findMoveUpIndex(element, fromPos, if (fromPosition == adapterPosition) items.countDescendants(element, false) else 0)

                    if (toPos == newPos) {
                        toPosition = targetAdapterPosition

                        items.add(newPos, items.removeAt(fromPos))

                        notifyItemMoved(adapterPosition, targetAdapterPosition)

                        Event("cmdExecuteElementAction", null, this@Layers.hashCode(), null, ElementActionType.BringToFront).post(0L)

                        return true
                    }
                }
            }

            // Refused moves leave the list unchanged.
            return false
        }

        /**
         * A drag enlarges the row to 1.1 times and pauses image requests tagged with the recycler
         * until clearView.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragging = true

                // Scaling is animated over 100 ms.
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.1f).scaleY(1.1f)

                if (isAttached)
                    picasso().pauseTag(recycler)
            }
        }

        /**
         * Finishes a drag: the moved element's descendants are placed back next to it, and drag
         * state is always reset. Any failure is logged, shown as an error toast, and followed by a
         * full reload.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val error = try {
                super.clearView(recyclerView, viewHolder)

                // Both positions are converted to data positions. A drag that never moved has
                // toPosition unset and skips the rest.
                val start = toDataPosition(fromPosition)
                val end = toDataPosition(toPosition)

                // Analytics are recorded only for a real move.
                if (start != end && start > -1 && end > -1) {
                    Analytics.track("Drag and drop layers")

                    val element = items[end]
                    // root false removes the descendants and leaves the moved element in place.
                    val tree = collectSubtree(element, false)

                    // Put the descendants of the moved element back right after it
                    if (tree.isNotEmpty()) {
                        // When moving down, removing the descendants shifts the element up, so
                        // they are inserted tree.size earlier. For end 6 and two descendants, that
                        // is 4.
                        val newPosition = end - if (end > start) tree.size else 0

                        items.addAll(newPosition, tree)

                        // The whole adapter is refreshed, since several rows moved at once.
                        refreshAdapter()
                    }
                }

                null
            } catch (t: Throwable) {
                logThrowable(6, t)
                t
            }

            // The error path reloads every row, so the list matches the editor again.
            if (error != null) {
                toast(R.string.error)
                reloadItems()
            }

            // Reset on every path, so the next drag starts clean and isBusy turns false.
            fromPosition = RecyclerView.NO_POSITION
            toPosition = RecyclerView.NO_POSITION
            dragging = false

            viewHolder.itemView.animate()
                    .setDuration(100L)
                    .scaleX(1f)
                    .scaleY(1f)

            if (isAttached)
                picasso().resumeTag(recyclerView)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
    }

    /**
     * Watches every touch without claiming it: the list still scrolls, clicks and drags normally,
     * while a double tap starts editing the row under the finger.
     */
    inner class TouchInterceptor : RecyclerView.OnItemTouchListener {
        /**
         * onDoubleTap returning true makes onTouchEvent report true on the second tap, which is
         * the only signal used.
         */
        private var gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent) = true
        })

        /**
         * Feeds the detector only when a row is under the touch, so double taps on empty space
         * never reach it.
         */
        override fun onInterceptTouchEvent(recyclerView: RecyclerView, e: MotionEvent): Boolean {
            recyclerView.findChildViewUnder(e.x, e.y)?.let { child ->
                if (gestureDetector.onTouchEvent(e))
                    (recyclerView.findViewHolderForAdapterPosition(recyclerView.getChildAdapterPosition(child)) as? ViewHolder)?.startEditing()
            }

            // Never intercepts, so onTouchEvent here is never called and events go to the rows as
            // usual.
            return false
        }

        override fun onTouchEvent(view: RecyclerView, event: MotionEvent) = Unit
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
    }

}
