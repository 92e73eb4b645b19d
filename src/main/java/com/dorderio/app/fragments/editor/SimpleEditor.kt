/*
 * Fragment showing a tabbed layers panel for one design page, with element selection by layer type
 * and text search-and-replace across those elements. It never touches the editor directly: it
 * posts Event objects such as cmdRequestLayers, cmdSelectElements, cmdTextChanged,
 * cmdRequestThumbnail and cmdFoundLayerMatch, and reacts to replies in onEventMainThread. The most
 * important reply is cmdShowLayers, which fills elements and elementsById. Search state is
 * searchQuery, matchIndex (an index into elements, -1 for none) and searchingBackwards.
 * findNextMatch and findPreviousMatch walk the current page and, when they run out, offer to open
 * the neighbouring design page. A cmdUpdateCurrentPage sets pageChanged, so the next cmdShowLayers
 * resumes the search on the new page in the same direction.
 */
package com.dorderio.app.fragments.editor

import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.MenuItem
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isValidEmail as isEmail
import com.dorderio.app.utilities.messageAnchor
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.layers
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.tabLayout
import com.dorderio.app.fragments.editor.TabbedPagerScreenFragment as PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.getSerialized as getJsonObject
import com.dorderio.core.util.onDone as onEnter
import com.dorderio.core.util.addTextChangeListener as onTextChanged
import com.dorderio.core.util.textString
import com.dorderio.core.util.serialized as toJson
import com.dorderio.core.util.normalized as toReadable
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import fragments.ApiResponse
import extensions.args as argumentsBundle
import extensions.isAlive as isAttached
import fragments.setPagePosition
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.fragment_simple_editor.*
import logging.log
import org.jetbrains.anko.intentFor
import ui.PagerPage
import resources.getString as formatString
import helpers.hideKeyboard
import resources.getString as stringFor
import extensions.lifecycleActivity

class SimpleEditor : PagerScreenFragment(), ApiResponse {

    /**
     * Read from the "argProject" argument in onCreate. It is replaced only by an update for an
     * equal project, and its pages.size sets where page-to-page search wraps.
     */
    private lateinit var project: Project
    /**
     * Null until the first cmdShowLayers arrives, and every search and replace action does nothing
     * while it is null; matchIndex indexes into this list.
     */
    private var elements: List<EditorElement>? = null
    /**
     * True while a cmdRequestLayers is outstanding, so requestLayers posts at most one request
     * until cmdShowLayers clears it.
     */
    private var layersRequested = false
    /**
     * Set by cmdUpdateCurrentPage and consumed by the next cmdShowLayers, which then restarts the
     * search on the freshly loaded page.
     */
    private var pageChanged = false
    /**
     * Direction of the last find, reused when a replace moves on to another match and when the
     * search resumes after a page change.
     */
    private var searchingBackwards = false
    private var matchIndex = -1
    override var searchQuery: String = ""
    /**
     * 1-based page number, as offerSearchingPage reads project.pages[page - 1] and wraps between 1
     * and pages.size.
     */
    private var editorPage = 1

    private var selectedElements: List<EditorElement> = ArrayList()

    /**
     * Holds only group elements keyed by id, used to walk parentId chains upward. Entries are only
     * ever added here, so groups from earlier layer lists stay in the map.
     */
    private var elementsById: MutableMap<String, EditorElement> = mutableMapOf()

    // Element ids whose thumbnail request is still pending
    private val thumbnailPending = SparseBooleanArray()

    override val screen = Screen.SIMPLE_EDITOR

    override val isTopLevelScreen get() = false

    override val layoutId get() = R.layout.fragment_simple_editor

    /**
     * Each tab's fragment receives a copy of this fragment's arguments, so every layers page gets
     * the same project and page values, plus its own tab position.
     */
    override fun configurePage(i: Int, page: PagerPage, pageFragment: ScreenFragment) {
        arguments?.let { pageFragment.argumentsBundle.putAll(it) }

        pageFragment.setPagePosition(i)
    }

    override fun useTabs() = true

    override val elevationView: View? get() = llButtons

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If getJsonObject returns null, the !! throws here, so this fragment cannot be created
        // without a project argument.
        project = argumentsBundle.getJsonObject("argProject", ProjectTypeToken())!!
        // Falls back to page 1 when the argument is absent.
        editorPage = argumentsBundle.getInt("argEditorCurrentPage", editorPage)

        restoreSearch(arguments, savedInstanceState)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        tabLayout?.setElevation(0f)

        super.initContent(savedInstanceState)

        layers.button.close.set(bClose)
        layers.button.undo.set(bUndo)
        layers.button.redo.set(bRedo)
        layers.button.previous.set(bPrevious)
        layers.button.next.set(bNext)
        layers.button.replace.set(bReplace)
        layers.button.replaceAll.set(bReplaceAll)
        layers.button.seeAll.set(bSeeAll)
        layers.button.selectAll.set(bSelectAll)
        layers.button.selectAllResults.set(bSelectAllResults)
        layers.textField.search.set(etSearch)
        layers.textField.replace.set(etReplace)

        // The hint names the current page, reminding the user that search covers only this page.
        etSearch.hint = formatString(R.string.search_page_d, editorPage)
        etSearch.setText(searchQuery)
        bClose.setOnClickListener(HideLayersClickListener)
        bUndo.setOnClickListener(UndoClickListener)
        bRedo.setOnClickListener(RedoClickListener)
        // Undo and redo visibility is restored from arguments, which cmdUpdateUndoRedo keeps
        // current, so the state survives view recreation. INVISIBLE keeps the buttons' space in
        // the layout.
        bUndo.visibility = if (arguments?.getBoolean("argShowUndo") == true) View.VISIBLE else View.INVISIBLE
        bRedo.visibility = if (arguments?.getBoolean("argShowRedo") == true) View.VISIBLE else View.INVISIBLE

        bSeeAll.setOnClickListener {
            requestLayers(true)
        }

        // Selects elements of the current tab's LayerType, or all elements on the ALL tab, limited
        // to those allowing multi-select. Indexing values() by pagePosition works because
        // addLayerPages adds one page per LayerType in declaration order.
        bSelectAll.setOnClickListener {
            elements?.let {
                selectedElements = it.filter { element ->
                    val type = LayerType.values()[pagePosition]
                    (type == LayerType.ALL || type.elementTypes.contains(element.type)) && element.allowMultiSelect()
                }

                // The event is tagged with this fragment's hashCode so the cmdSelectElements
                // handler below ignores its own post.
                Event("cmdSelectElements", number = hashCode(), data = selectedElements, extra = elementsById, flag = true).post()
            }
        }

        // Focusing the search field on a tab without search support jumps to the last LayerType
        // that supports it.
        etSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !LayerType.values()[pagePosition].supportsSearch) {
                selectPage(LayerType.values().last { it.supportsSearch }.ordinal)
            }
        }

        // Any edit resets matchIndex so the search starts again from the first match; the
        // isAttached check skips callbacks arriving after the fragment has detached.
        etSearch.onTextChanged { s, _, _, _ ->
            matchIndex = -1

            if (isAttached)
                onQueryTextSubmit(s.toString().trim())
        }

        bPrevious.setOnClickListener { findPreviousMatch() }
        bNext.setOnClickListener { findNextMatch() }

        // Replace acts only on the current match and needs a query, a match and a loaded element
        // list.
        bReplace.setOnClickListener {
            if (searchQuery.length > 0 && matchIndex > -1 && elements != null) {
                val replace = etReplace?.textString()

                if (replace != null && replace.isNotEmpty()) {
                    val element = elements!![matchIndex]
                    // Only the first case-insensitive occurrence in the element is replaced per
                    // press.
                    val newText = element.text?.replaceFirst(searchQuery, replace, true)

                    // An email-only text element that would stop being a valid address is left
                    // unchanged. A toast is shown and the search moves to another match in the
                    // current direction.
                    if (element.type == ElementType.text && element.isEmailOnly && (newText == null || !newText.isEmail())) {
                        toast(R.string.please_enter_a_valid_email_address)

                        if (searchingBackwards) findPreviousMatch(searchQuery, matchesOnly = true)
                        else findNextMatch(searchQuery, matchesOnly = true)
                    } else {
                        element.text = newText

                        Event("cmdTextChanged", element.text, data = element).post()

                        // While the element still contains the query, matchIndex stays on it. For
                        // example, "a cat cat" with query "cat" and replacement "dog" becomes "a
                        // dog cat" and stays selected, then "a dog dog" and moves on.
                        if (element.text?.contains(searchQuery, true) != true) {
                            if (searchingBackwards) findPreviousMatch(searchQuery, matchesOnly = true)
                            else findNextMatch(searchQuery, matchesOnly = true)
                        }
                    }
                } else {
                    // With an empty replacement, the keyboard opens on the replace field instead
                    // of deleting matches.
                    lifecycleActivity?.showKeyboard(etReplace)
                }
            }
        }

        // Replaces every case-insensitive occurrence in each matching element.
        bReplaceAll.setOnClickListener {
            if (searchQuery.length > 0 && elements != null) {
                val replace = etReplace?.textString()

                if (replace != null && replace.isNotEmpty()) {
                    elements!!.
                        filter { element -> element.text?.contains(searchQuery, true) == true }.
                        forEach { element ->
                            val newText = element.text?.replace(searchQuery, replace, true)

                            if (element.type == ElementType.text && element.isEmailOnly) {
                                if (newText == null || !newText.isEmail()) {
                                    toast(R.string.please_enter_a_valid_email_address)

                                    // An email-only element whose result is invalid is skipped
                                    // with its own toast, and the loop continues with the next
                                    // element.
                                    return@forEach
                                }
                            }

                            element.text = newText

                            Event("cmdTextChanged", element.text, data = element).post()
                        }

                    // Re-searches with matchesOnly so that matchIndex is recomputed over the
                    // updated texts, ending at -1 when nothing matches any more.
                    if (searchingBackwards) findPreviousMatch(searchQuery, matchesOnly = true)
                    else findNextMatch(searchQuery, matchesOnly = true)
                } else {
                    lifecycleActivity?.showKeyboard(etReplace)
                }
            }
        }

        // Pressing Enter in the replace field acts like tapping Replace.
        etReplace.onEnter {
            bReplace?.callOnClick()
        }

        // Selects every element containing the query across all layer types, not only the current
        // tab, and only while a match exists.
        bSelectAllResults.setOnClickListener {
            if (searchQuery.length > 0 && matchIndex > -1) {
                elements?.let {
                    selectedElements = it.filter { it.text?.contains(searchQuery, true) == true }
                    Event("cmdSelectElements", number = hashCode(), data = selectedElements, extra = elementsById, flag = true).post()
                }
            }
        }
    }

    /**
     * Page index equals LayerType ordinal, which every LayerType.values()[pagePosition] lookup in
     * this class relies on.
     */
    override fun addLayerPages() {
        for (type in LayerType.values()) {
            addPage(Screen.LAYERS, type.titleRes, testTag = type.testKey.key)
        }
    }

    /**
     * Compares against pagePosition before calling super, so only a real tab switch is tracked.
     */
    override fun onPageSelected(i: Int) {
        if (i != pagePosition) {
            Analytics.track("Switched layers tab", mapOf("tab" to LayerType.values()[i].name.toReadable()))
        }

        super.onPageSelected(i)
    }

    override fun onSearchSubmit(result: Any?) = Search.Submit.SUGGESTION

    /**
     * The request is tagged with the activity's hashCode so the cmdRequestLayers handler ignores
     * this echo. With no activity, nothing is posted and layersRequested stays false.
     */
    private fun requestLayers(seeAll: Boolean) {
        if (!layersRequested) {
            lifecycleActivity?.let {
                layersRequested = true
                Event("cmdRequestLayers", flag = seeAll, number = it.hashCode()).post()
            }
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdEditorElementsSelected" -> {
                // Unchecked cast: the event is assumed to carry a list of EditorElement.
                selectedElements = event.data as MutableList<EditorElement>
            }
            "cmdUpdateUndoRedo" -> {
                // Stored in arguments as well, so initContent restores the same visibility after
                // the view is rebuilt.
                val canUndo = event.data == true
                val canRedo = event.extra == true
                arguments?.putBoolean("argShowUndo", canUndo)
                arguments?.putBoolean("argShowRedo", canRedo)

                bUndo.visibility = if (canUndo) View.VISIBLE else View.INVISIBLE
                bRedo.visibility = if (canRedo) View.VISIBLE else View.INVISIBLE
            }
            "cmdUpdateProjectInEditor" -> {
                // Only updates for a project equal to the current one are adopted.
                event.project?.let { p ->
                    if (p == project)
                        project = event.project!!
                }
            }
            "cmdUpdateCurrentPage" -> {
                // The cached thumbnails are deleted and a full layer list is requested.
                // pageChanged makes the following cmdShowLayers resume the search.
                event.project?.let { p ->
                    if (p == project) {
                        editorPage = event.number
                        pageChanged = true

                        EditorElement.thumbsFolder().deleteRecursively()
                        requestLayers(true)
                    }
                }
            }
            "cmdRequestLayers" -> {
                // A request posted under another activity's hashCode makes this fragment request
                // too. The layersRequested guard keeps this from posting again while a request is
                // pending.
                if (event.number != lifecycleActivity?.hashCode()) {
                    requestLayers(event.flag == true)
                }
            }
            "cmdShowLayers" -> {
                // flag true means the list shows only the selection's layers, so See All is
                // offered instead of Select All.
                if (event.flag == true) {
                    tvTitle.setText(R.string.layers_in_selection)
                    bSeeAll.visibility = View.VISIBLE
                    bSelectAll.visibility = View.GONE
                } else {
                    tvTitle.setText(R.string.layers)
                    bSeeAll.visibility = View.GONE
                    bSelectAll.visibility = View.VISIBLE
                }

                // After a page switch matchIndex is cleared further down, before the search
                // resumes on the new page.
                if (!pageChanged) {
                    matchIndex = -1
                }

                // Unchecked casts: data and extra are assumed to be lists of EditorElement.
                val elements = event.data as List<EditorElement>
                this.elements = elements
                elements.asSequence().
                    filter { it.type == ElementType.group }.
                    forEach { elementsById.put(it.id, it) }

                selectedElements = event.extra as MutableList<EditorElement>

                log("Showing layers: ${if (elements.isNotEmpty()) elements.joinToString { it.id } else "none"}")

                // Re-arms requestLayers now that the answer has arrived.
                layersRequested = false

                // matchIndex is -1 here, so a forward search starts at the page's first match and
                // a backward one at its last.
                if (pageChanged) {
                    pageChanged = false
                    matchIndex = -1

                    if (searchingBackwards) {
                        findPreviousMatch(searchQuery)
                    } else {
                        findNextMatch(searchQuery)
                    }
                }
            }
            "cmdReloadLayer" -> {
                // Ignores the reload events this fragment posts itself for ancestors below.
                if (event.number != hashCode()) {
                    val id = event.text!!
                    val elementToReload = elements?.firstOrNull { it.id == id }

                    // Clearing the URLs, the pending flag and the cached file forces a fresh
                    // thumbnail for this element.
                    thumbnailPending.put(id.hashCode(), false)
                    elementToReload?.url = null
                    elementToReload?.thumbUrl = null
                    elementToReload?.thumbFile?.delete()

                    // Unless flag is true, every group above the element is reloaded as well. Each
                    // is reposted as cmdReloadLayer for other listeners, tagged with this hashCode
                    // so this handler skips it.
                    if (event.flag != true) {
                        val reloadElementAndAncestors: (element: EditorElement) -> Unit = {
                            thumbnailPending.put(it.id.hashCode(), false)
                            it.url = null
                            it.thumbUrl = null
                            it.thumbFile.delete()

                            Event("cmdReloadLayer", it.id, number = this.hashCode()).post()
                        }

                        elementToReload?.let {
                            val parent = elementsById[it.parentId]

                            // Stops when the parent is not a known group, including when parentId
                            // is absent from elementsById.
                            parent ?: return@let

                            reloadElementAndAncestors(parent)

                            val grandParent = elementsById[parent.parentId]

                            grandParent ?: return@let

                            reloadElementAndAncestors(grandParent)

                            // For an element in group A inside B inside C, A and B are reloaded
                            // above, and forEachParent continues from C upward.
                            grandParent.forEachParent(reloadElementAndAncestors)
                        }
                    }
                }
            }
            "cmdSelectElements" -> {
                // Adopts selections made elsewhere and ignores this fragment's own posts.
                if (event.number != hashCode()) {
                    selectedElements = event.data as MutableList<EditorElement>
                }
            }
            "cmdShowThumbnail" -> {
                // A thumbnail arrived, so the id may be requested again.
                thumbnailPending.put(event.text!!.hashCode(), false)
            }
            "cmdRequestThumbnail" -> {
                // Requests from other activities are forwarded once per id. A missing key reads as
                // false, so the first request always passes.
                if (event.number != lifecycleActivity?.hashCode()) {
                    val id = event.text!!

                    if (!thumbnailPending.get(id.hashCode())) {
                        lifecycleActivity?.let { activity ->
                            thumbnailPending.put(id.hashCode(), true)

                            // The cached file is deleted and thumbState is reset to its base state
                            // before the new request goes out.
                            EditorElement.thumbFileFor(id).delete()

                            elements?.let { elements ->
                                elements.firstOrNull { it.id == id }?.let {
                                    it.thumbState = it.baseThumbState
                                }
                            }

                            Event("cmdRequestThumbnail", id, number = activity.hashCode()).post()

                            // The pending flag expires after 5000 ms, so an id whose thumbnail
                            // never arrives can be requested again.
                            runDelayed(5000L) {
                                thumbnailPending.put(id.hashCode(), false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always reports the query as handled. A non-empty query reveals the navigation and replace
     * controls and jumps to its first match; an empty one hides them.
     */
    override fun onQueryTextSubmit(query: String) = true.also {
        searchPager(query, false)

        if (query.length > 0) {
            bPrevious.fadeIn(300)
            bNext.fadeIn(300)

            bReplace.fadeIn(300)
            bReplaceAll.fadeIn(300)
            bSelectAllResults.fadeIn(300)
            ivReplace.fadeIn(300)
            etReplace.fadeIn(300)

            findNextMatch(query)
        } else {
            bPrevious.fadeOut(300)
            bNext.fadeOut(300)

            bReplace.fadeOut(300, true)
            bReplaceAll.fadeOut(300, true)
            bSelectAllResults.fadeOut(300, true)
            ivReplace.fadeOut(300, true)
            etReplace.fadeOut(300, true)
        }
    }

    /**
     * Example: 5 elements, matches at 1 and 3, matchIndex 3: subList(4, 5) has no match, and
     * indexOf(null) gives -1. The fallback wraps to index 1 and offers the next page with
     * end_reached; from the last index the in-page step is skipped. With matchesOnly and no match
     * at all, matchIndex becomes -1 and notifyLayerMatch posts nothing.
     */
    private fun findNextMatch(query: String = searchQuery, matchesOnly: Boolean = false) {
        if (query.isNotEmpty()) {
            this.searchingBackwards = false

            elements?.let { elements ->
                fun EditorElement.matchesQuery(): Boolean = text?.contains(query, true) == true

                val matchIndex = this.matchIndex

                val indexOfNextMatchOrPreviousInPage = when {
                    matchIndex < 0 -> elements.indexOf(elements.firstOrNull { it.matchesQuery() })
                    matchIndex < elements.size - 1 -> {
                        val nextMatchInPage = elements.subList(matchIndex + 1, elements.size).firstOrNull { it.matchesQuery() }

                        elements.indexOf(nextMatchInPage)
                    } else -> {
                        -1
                    }
                }

                if (indexOfNextMatchOrPreviousInPage > -1) {
                    this.matchIndex = indexOfNextMatchOrPreviousInPage

                    notifyLayerMatch()
                } else {
                    val indexOfPreviousMatchOrNext = elements.indexOf(elements.firstOrNull { it.matchesQuery() })
                    val currentPage = this@SimpleEditor.editorPage
                    // Wraps past the last page, so on page 3 of 3 the offer is page 1.
                    val nextPageIfAny = if (currentPage < project.pages.size) currentPage + 1 else 1

                    if (indexOfPreviousMatchOrNext > -1 || matchesOnly) {
                        this.matchIndex = indexOfPreviousMatchOrNext

                        offerSearchingPage(nextPageIfAny, R.string.end_reached)

                        notifyLayerMatch()
                    } else offerSearchingPage(nextPageIfAny, R.string.no_results)
                }
            }
        }
    }

    /**
     * Mirror of findNextMatch: from index 0 or with no earlier match it wraps to the page's last
     * match. It offers the previous page, going from page 1 to the last page.
     */
    private fun findPreviousMatch(query: String = searchQuery, matchesOnly: Boolean = false) {
        if (query.isNotEmpty()) {
            this.searchingBackwards = true

            elements?.let { elements ->
                fun EditorElement.matchesQuery(): Boolean = text?.contains(query, true) == true

                val matchIndex = this.matchIndex

                val indexOfPreviousMatchOrNextInPage = when {
                    matchIndex < 0 -> elements.indexOf(elements.lastOrNull { it.matchesQuery() })
                    matchIndex > 0 -> {
                        val previousMatchInPage = elements.subList(0, matchIndex).lastOrNull { it.matchesQuery() }

                        elements.indexOf(previousMatchInPage)
                    } else -> -1
                }

                if (indexOfPreviousMatchOrNextInPage > -1) {
                    this.matchIndex = indexOfPreviousMatchOrNextInPage

                    notifyLayerMatch()
                } else {
                    val indexOfNextMatchOrPrevious = elements.indexOf(elements.lastOrNull { it.matchesQuery() })
                    val currentPage = this@SimpleEditor.editorPage
                    val previousPageIfAny = if (currentPage > 1) currentPage - 1 else project.pages.size

                    if (indexOfNextMatchOrPrevious > -1 || matchesOnly) {
                        this.matchIndex = indexOfNextMatchOrPrevious

                        offerSearchingPage(previousPageIfAny, R.string.start_reached)

                        notifyLayerMatch()
                    } else offerSearchingPage(previousPageIfAny, R.string.no_results)
                }
            }
        }
    }

    /**
     * With more than one page, a snackbar offers to open the given page. The keyboard is hidden
     * and an empty selection is posted first, with flag false. With a single page only the message
     * is shown.
     */
    private fun offerSearchingPage(page: Int, stringRes: Int) {
        if (project.pages.size > 1) {
            etSearch?.hideKeyboard()

            selectedElements = ArrayList()
            Event("cmdSelectElements", number = hashCode(), data = selectedElements, extra = elementsById, flag = false).post()

            toolbarActivity?.showMessageWithAction(
                    stringFor(stringRes), anchor = messageAnchor(),
                    actionText = formatString(R.string.search_page_d, page)) {
                // The JavaScript uses the 1-based page to pick pages[page - 1]'s designId and is
                // run once the editor has loaded.
                val jsToRun = "AppBridge.editor.call('page', 'move_to', {'design_id': " +
                        project.pages[page - 1].designId + "} )"
                val intent = lifecycleActivity?.intentFor<DesignEditorActivity>(
                        "argProject" to project.toJson(),
                        "argEditorCurrentPage" to page,
                        "argOnEditorLoadedJsStringToRun" to jsToRun)

                // SINGLE_TOP with REORDER_TO_FRONT brings an existing editor activity forward
                // instead of stacking a new one.
                startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        } else {
            toolbarActivity?.showMessage(stringRes)
        }
    }

    /**
     * Posts the match index only when there is a current match.
     */
    private fun notifyLayerMatch() {
        if (matchIndex > -1) {
            Event("cmdFoundLayerMatch", matchIndex).post()
        }
    }

    /**
     * Recursively applies action to each group up the parentId chain, stopping at the first parent
     * missing from elementsById.
     */
    private fun EditorElement.forEachParent(action: (EditorElement) -> Unit) {
        elementsById[parentId]?.let {
            action(it)
            it.forEachParent(action)
        }
    }

    /**
     * The typeface is destroyed before super.onPause runs.
     */
    override fun onPause() {
        Fonts.destroyTypeface(requireActivity())

        super.onPause()
    }

    /**
     * Both supertypes define onSaveInstanceState, so each is called explicitly: the fragment's
     * first, then ApiResponse's.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super<PagerScreenFragment>.onSaveInstanceState(outState)

        super<ApiResponse>.onSaveInstanceState(outState)
    }

    override fun onFilterChanged(filter: String) {}

    /**
     * A submitted filter is handled as a search query.
     */
    override fun onFilterSubmit(data: String): Boolean {
        return onQueryTextSubmit(data)
    }

    override fun canGoBack() = true

    override fun hasMenu() = false

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        return true
    }

    override fun hasSnackbar() = true

    override fun getDelay() = 200L

    override val layoutMode: Int
        get() = super.layoutMode + 1
}
