/*
 * Shows one pager tab per format of a chosen format category, and each tab opens a template screen
 * for that format. onCreate reads the flow type, restrictions, project and format to open from the
 * arguments, then restores the category key and fills formats. When a flavor is set and showAll is
 * off, formats are narrowed to the flavor's format keys. loadFormats then runs filterFormats,
 * which adds one page per shown format and appends the same format to tabFormats, so tabFormats
 * indices match page positions. withPageView styles each tab off the main thread, and registerPage
 * hands the format and shared arguments to each page fragment.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.fragments.numericId
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.util.forEach

import analytics.Analytics
import config.AppInfo as FlavorApp

import org.jetbrains.anko.uiThread

import com.dorderio.app.Screen
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.createCategory
import com.dorderio.app.utilities.printablesCategory as createPrintableCategory
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.app.utilities.getPrintableFormats
import com.dorderio.app.utilities.isCustomCompany as hasCustomCompanyContext
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isCustomCompany
import com.dorderio.app.utilities.isGridsMicroApp
import com.dorderio.app.utilities.isMainApp
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.tintDrawable as setSolidColor
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.test.create
import com.dorderio.core.base.Pager
import com.dorderio.core.base.refreshing
import com.dorderio.core.base.tabLayout
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search
import org.jetbrains.anko.doAsync as bg
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.picasso
import com.dorderio.core.util.placeToaster
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R

import common.ScreenId
import resources.accentColor
import resources.backgroundColor
import resources.color as colorOf
import resources.dp as dpToPx
import resources.drawable as getDrawableCompat
import common.put
import resources.getString as stringOf
import resources.textColor

import extensions.withArguments

import java.util.concurrent.CopyOnWriteArrayList

import logging.logInfo

import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.RestrictedTemplate

import org.json.JSONObject

import common.FolderRecycler
import extensions.args
import fragment.removeIndex as clearPending
import screens.putIndex as copyEditorState
import fragment.argsIndex as editorState
import ui.restoreCategory
import com.dorderio.core.util.toolbarActivity

import views.setImageRes as setIcon

class Formats : PagerScreenFragment(), FolderRecycler {
    /**
     * The category whose formats are shown. onCreate sets it from the restored key, and refresh
     * swaps it for the matching Cache.allFormats entry.
     */
    var formatCategory: AccountInfo? = null
    var project: Project? = null
    var restrictedTemplate: RestrictedTemplate? = null
    var restrictions: JSONObject? = null

    override val screen = Screen.FORMATS
    /**
     * Formats in page order. filterFormats appends to it with each addPage and loadFormats clears
     * it; withPageView, registerPage and the tab listeners all index it by page position.
     */
    val tabFormats = mutableListOf<CachedAccount>()
    /**
     * Every format of the category before query filtering, stored by replaceFormats.
     */
    var formats: List<CachedAccount> = listOf()

    override var searchQuery = ""

    var pickTemplateFlow = PickTemplateFlow.CREATE

    /**
     * Holds either a format key or a numeric id as text; filterFormats accepts both and may also
     * set it from the query.
     */
    var formatToOpen: String? = null

    /**
     * Forms part of the last-tab preference key. When combined with isCustomCompany, it picks
     * Cache.moreFormats over Cache.formats.
     */
    var showAll = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same bundle is read here and then passed to the FolderRecycler restore below.
        val bundle = args

        bundle.apply {
            (getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let { pickTemplateFlow = it }

            if (containsKey("argRestrictedTemplate"))
                restrictedTemplate = getDeserialized("argRestrictedTemplate", RestrictedTemplateTypeToken())

            // Restrictions arrive as JSON text; registerPage turns them back into a string for
            // each page.
            if (containsKey("argRestrictions"))
                restrictions = JSONObject(getString("argRestrictions")!!)

            project = getDeserialized("argProject", ProjectTypeToken())

            formatToOpen = getString("argFormatToOpen")
            showAll = getBoolean("argShowAll")
        }

        // Restores FolderRecycler state from the arguments and saved state. With no restored
        // category key, onCreate returns and formatCategory stays null, so loadFormats takes its
        // no-formats branch.
        super<FolderRecycler>.onRestore(bundle, savedInstanceState)

        val categoryKey = restoreCategory() ?: return

        when (categoryKey) {
            "CUSTOM_FORMATS" -> {
                replaceFormats(getCustomFormats())
                formatCategory = createCategory(formats.toMutableList())
            }
            "PRINTABLE_FORMATS" -> {
                // With a flavor set, showAll off and no custom company, only categories whose key,
                // or any of whose formats' keys, is in the flavor's formatKeys are kept;
                // formatKeys must be non-null on this path.
                val categories = when {
                    isAppFlavorSet && !showAll && !hasCustomCompanyContext -> Cache.formats.filter { category ->
                        category.key in FlavorApp.current.formatKeys!! || category.formats.any {
                            it.key in FlavorApp.current.formatKeys!!
                        }
                    }
                    // showAll together with a custom company switches to Cache.moreFormats.
                    showAll && isCustomCompany -> Cache.moreFormats
                    else -> Cache.formats
                }

                replaceFormats(categories.getPrintableFormats())
                formatCategory = createPrintableCategory(formats.toMutableList())
            }
            else -> {
                // Looks up the key in the same list the printable branch would use. A key that
                // matches nothing leaves formatCategory null.
                fun searchFormatCategories() = (when {
                    showAll && isCustomCompany -> Cache.moreFormats
                    else -> Cache.formats
                }).find { it.key == categoryKey }

                searchFormatCategories()?.let { category ->
                    formatCategory = category

                    // A matched category with no formats is rejected by throwing instead of
                    // showing an empty pager.
                    if (category.formats.isEmpty())
                        throw IllegalArgumentException("Invalid format category")

                    replaceFormats(
                        when {
                            // If the category's own key is listed in formatKeys, all its formats
                            // stay; otherwise only listed formats do. For example, formatKeys {a,
                            // b} and a category c holding a and x leaves just a.
                            isAppFlavorSet && !showAll && !hasCustomCompanyContext ->
                                if (category.key !in FlavorApp.current.formatKeys!!)
                                    category.formats.filter { it.key in FlavorApp.current.formatKeys!! }
                                else
                                    category.formats
                            else ->
                                category.formats
                        }
                    )
                }
            }
        }
    }

    override fun withPageView(position: Int, view: View, tabView: View, callback: (Pager, View) -> Unit) {
        // The format is fetched before the background block runs. Drawables and color lists are
        // built in the background, and every view change waits for Anko's uiThread, which skips
        // the block once the fragment reference is gone.
        val format = tabFormats[position]
        bg {
            val (iconId, tabTitle, tooltip, shortName) = format.tabInfo
            var title = tabTitle
            val fullName = format.name
            val accentColor = tabView.context?.accentColor()

            val rlBackground: View = view.findViewById(R.id.rlBackground)
            val ivIcon: ImageView = view.findViewById(R.id.ivIcon)
            val tvName: TextView = view.findViewById(R.id.tvName)
            val tvCampaign = view.findViewById<View>(R.id.tvCampaign) as? TextView
            val tvTitle: TextView = view.findViewById(android.R.id.text1)

            // A campaign name is worked out only when there is no short name or the title equals
            // the full name. Custom formats use the custom string, others use their campaign
            // title, and layouts without tvCampaign get none.
            val campaignName = if (shortName == null || title == fullName) {
                when {
                    tvCampaign != null && format.isCustom -> stringOf(R.string.custom)
                    tvCampaign != null -> format.campaign?.title
                    else -> null
                }
            } else null

            // For non-custom formats the campaign name replaces a title that equals the full name.
            // For example, title Poster, name Poster and campaign Spring shows Spring.
            if (campaignName != null && !format.isCustom && title == fullName)
                title = campaignName

            // Saves the final title at this position through the async weak reference.
            weakRef.get()?.titles?.set(position, title)

            tabView.placeToaster(tooltip)

            // With an accent color, selected tabs get the selected background with a 1 dp accent
            // stroke. mutate stops the stroke from reaching other users of that drawable;
            // unselected tabs get gray0.
            val customBackground = if (accentColor != null) {
                StateListDrawable().apply {
                    addState(
                        intArrayOf(android.R.attr.state_selected),
                        (tabView.context?.getDrawableCompat(R.drawable.tab_format_background_selected) as? GradientDrawable)?.apply {
                            mutate()
                            setStroke(1.dpToPx(), accentColor)
                        }
                    )
                    addState(intArrayOf(), ColorDrawable(tabView.context?.colorOf(R.color.gray0) ?: -3355444))
                }
            } else null

            // Used only when the theme text color differs from the background. Against
            // selectedStateSets, a selected tab gets the text color and every other state gets
            // white.
            val customNameTextColor = tabView.context?.let { context ->
                context.textColor().takeIf { it != context.backgroundColor() }?.let { textColor ->
                    ColorStateList(selectedStateSets, intArrayOf(textColor, Color.WHITE))
                }
            }

            // Selected icons sit on an accent-filled circle, and others on the inactive circle.
            val customIconBackground = if (accentColor != null) {
                StateListDrawable().apply {
                    addState(
                        intArrayOf(android.R.attr.state_selected),
                        (tabView.context?.getDrawableCompat(R.drawable.solid_circle) as? GradientDrawable)?.apply {
                            setSolidColor(accentColor, 0, true)
                        }
                    )
                    addState(intArrayOf(), tabView.context?.getDrawableCompat(R.drawable.circle_inactive))
                }
            } else null

            // Only icon tabs get a tint: the text color when selected, and otherwise the
            // background color or the fallback value.
            val customIconTint = if (iconId != 0) {
                tabView.context?.let { context ->
                    context.textColor().takeIf { it != context.backgroundColor() }?.let { color ->
                        ColorStateList(selectedStateSets, intArrayOf(color, tabView.context?.backgroundColor() ?: -1))
                    }
                }
            } else null

            uiThread { fragment ->
                if (customBackground != null)
                    rlBackground.background = customBackground

                if (customNameTextColor != null)
                    tvName.setTextColor(customNameTextColor)

                // Campaign text follows the tab layout's own text colors whenever it has them.
                if (tvCampaign != null) {
                    val textColors = fragment.tabLayout?.tabTextColors

                    if (textColors != null)
                        tvCampaign.setTextColor(textColors)

                    tvCampaign.text = format.campaign?.title
                }

                if (customIconBackground != null)
                    ivIcon.background = customIconBackground

                // The icon is chosen in this order: icon resource, then short-name text, then the
                // person icon for custom formats. Failing all of these, the icon is hidden and the
                // campaign and title are moved to the start.
                if (iconId != 0) {
                    ivIcon.setIcon(iconId)

                    if (customIconTint != null)
                        ivIcon.imageTintList = customIconTint
                } else if (shortName != null) {
                    tvName.text = shortName
                } else if (format.isCustom) {
                    ivIcon.setIcon(R.drawable.ic_person_24dp)
                } else {
                    ivIcon.visibility = View.GONE

                    (tvCampaign?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                        removeRule(RelativeLayout.END_OF)
                        removeRule(RelativeLayout.RIGHT_OF)
                        addRule(RelativeLayout.ALIGN_START, android.R.id.text1)
                    }

                    with(tvTitle.layoutParams as RelativeLayout.LayoutParams) {
                        removeRule(RelativeLayout.END_OF)
                        removeRule(RelativeLayout.RIGHT_OF)
                        if (tvCampaign == null) addRule(RelativeLayout.CENTER_HORIZONTAL)
                        // Copies marginEnd into marginStart so the title keeps even margins
                        // without the icon.
                        marginStart = marginEnd
                    }
                }

                // Hides the campaign line when it is missing or repeats the title, and centers the
                // title vertically. For example, title Spring and campaign Spring Sale hides it,
                // because the campaign contains the title.
                if (tvCampaign != null && (campaignName == null || title == campaignName || campaignName.contains(title))) {
                    with(tvTitle.layoutParams as RelativeLayout.LayoutParams) {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        topMargin = 0
                    }

                    tvCampaign.visibility = View.GONE
                }

                tvTitle.text = title

                // Reports the finished tab only after all view changes are applied.
                callback(fragment, view)
            }
        }
    }

    override fun matchesQuery(s: String?, query: String): Boolean =
        super<FolderRecycler>.matchesQuery(s, query)

    /**
     * Appends the pages for one query without clearing first, so callers must clear tabFormats
     * beforehand. It picks the formats to show, falls back when none match, and sets pageLimit to
     * the index of the format to open or of the saved last tab.
     */
    fun filterFormats(query: String) {
        // A non-numeric formatToOpen becomes null here, so shouldBeOpened compares keys instead of
        // numeric ids.
        val formatIdToOpen = try {
            formatToOpen?.toLong()
        } catch (e: NumberFormatException) {
            null
        }

        // The last opened tab is only restored if this category was the last one opened on the create screen
        val lastTabKey = if (prefs.getString("prefsKeyLastTabFor_${Screen.CREATE}$showAll", null) == formatCategory?.key)
            prefs.getString("prefsKeyLastTabFor_$screen$showAll", null)
        else
            null

        fun AccountInfo.fullyMatchesQuery() = title.equals(query, ignoreCase = true)

        fun CachedAccount.shouldBeOpened() =
            if (formatIdToOpen != null) numericId == formatIdToOpen else key == formatToOpen

        // With no query, or if the category title equals the query, all formats stay. Otherwise
        // only formats whose title equals the query, ignoring case, are kept.
        var list = when {
            query.isEmpty() || formatCategory?.fullyMatchesQuery() == true -> formats
            else -> formats.asSequence().filter { it.fullyMatchesQuery() }.toList()
        }

        // When nothing matches, the fallback is certified formats for categories in
        // MicroApp.CERT.formatIds. Otherwise it is printable formats, except outside the main app
        // when every printable format uses px (or there are none), where certified formats are
        // used.
        if (list.isEmpty()) {
            val category = formatCategory
            list = when {
                category != null && category.key in MicroApp.CERT.formatIds -> formats.filter { it.isCertified }
                else -> {
                    val printable = formats.filter { it.isPrintable }
                    when {
                        !isMainApp && !printable.any { it.unit != "px" } -> formats.filter { it.isCertified }
                        else -> printable
                    }
                }
            }
        }

        // A query selects the first format whose title equals it, unless formatToOpen still comes
        // from a present argument.
        if (query.isNotEmpty() && (formatToOpen == null || arguments?.containsKey("argFormatToOpen") != true))
            formatToOpen = list.firstOrNull { it.fullyMatchesQuery() }?.key

        // If the format to open was filtered out, every format is shown again so it can still be
        // opened.
        if (formatToOpen != null && list.none { it.shouldBeOpened() })
            list = formats

        // tabFormats.size before the add equals this format's page index, so the third format
        // gives 2. Removing the argument once matched keeps later reloads from reopening it. The
        // saved last tab counts only when there is no format to open, tabs are off and no refresh
        // is running.
        list.forEach { format ->
            if (format.shouldBeOpened()) {
                arguments?.remove("argFormatToOpen")
                pageLimit = tabFormats.size
            } else if (formatToOpen == null && format.key == lastTabKey && !tabsEnabled && !refreshing)
                pageLimit = tabFormats.size

            tabFormats.add(format)

            // The grid-templates micro app uses the grid screen for formats outside the flavor's
            // keys. The main app, and formats with a nonzero numeric id and a template source, use
            // the templates screen. Custom formats get tab keys such as 100x50mm.
            addPage(
                when {
                    !isMainApp && !showAll && isGridsMicroApp && format.key !in FlavorApp.current.formatKeys!! ->
                        Screen.GRID_TEMPLATES
                    isMainApp || format.numericId != 0L && format.templateSource != null ->
                        Screen.TEMPLATES
                    else ->
                        Screen.GRID_TEMPLATES
                },
                format.title,
                tabView = when (formatCategory?.key) {
                    "PRINTABLE_FORMATS" ->
                        R.layout.tab_format_with_campaign
                    else ->
                        R.layout.tab_format
                },
                tabKey = create.formats.button.key(
                    if (formatCategory?.key == "CUSTOM_FORMATS")
                        "" + format.width + "x" + format.height + format.unit
                    else
                        format.key
                )
            )
        }
    }

    fun replaceFormats(list: List<CachedAccount>) {
        // The constructor copies the given list, so later changes to the caller's list do not
        // reach formats.
        formats = CopyOnWriteArrayList(list)
    }

    /**
     * Rebuilds every tab from scratch. If the search query yields no pages, it runs again with an
     * empty query, which keeps every format.
     */
    override fun loadFormats() {
        tabFormats.clear()

        val formatCategory = formatCategory
        if (formatCategory != null && formats.isNotEmpty()) {
            filterFormats(searchQuery)
            if (count == 0)
                filterFormats("")
        } else {
            logInfo("No formats in format pager")

            // The contact error dialog appears only when the user can see this screen and outside
            // the main app.
            if (userVisible && !isMainApp) {
                activity?.showContactErrorDialog("no_formats")
            }
        }
    }

    override fun getSearchSuggestions(query: String) = super<FolderRecycler>.getSearchSuggestions(query)

    override fun getSearchResults(query: String) = super<FolderRecycler>.getSearchResults(query)

    override fun getSearchSubmitType(suggestion: Any?) = Search.Submit.SUGGESTION

    override fun onSearchChanged(query: String?) {}

    override fun onQueryTextChange(newText: String) = super<FolderRecycler>.onQueryTextChange(newText)

    override fun onQueryTextSubmit(query: String) = searchPager(query, true)

    override fun onSubmitQuery(query: String) = onQueryTextSubmit(query)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveSearchState(outState)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // A zero height hides the indicator; the state-list backgrounds from withPageView mark the
        // selected tab instead.
        tabLayout?.setSelectedTabIndicatorHeight(0)
    }

    override fun refresh() {
        // Takes the freshly cached category with the same key before the base refresh, and keeps
        // the old one if that key is gone.
        formatCategory?.let { formatCategory ->
            this.formatCategory = Cache.allFormats.find { it.key == formatCategory.key }
                ?: formatCategory
        }

        super.refresh()
    }

    override fun onVisibilityChanged(visible: Boolean, fullyVisible: Boolean) {
        super.onVisibilityChanged(visible, fullyVisible)

        // If this page lies before the outer pager's current page, its last tab is selected; if
        // after, its first. A swipe back or forward then lands on the adjoining tab.
        val page = page

        pager?.currentPage?.let { currentPage ->
            if (page < currentPage)
                selectPage(pages.lastIndex)
            else if (page > currentPage)
                selectPage(0)
        }
    }

    override fun onUserVisibilityChanged(visibleToUser: Boolean) {
        // Passes visibility on to the current inner page. When visible and refreshing, it saves
        // the current tab key and resumes image tags for the neighbouring formats.
        pageFragments[currentPage]?.userVisibleHint = visibleToUser

        if (visibleToUser) {
            val currentPage = currentPage
            val page = page
            val lastPage = pages.lastIndex

            if (refreshing) {
                tabFormats.getOrNull(currentPage)?.let { prefs.put("prefsKeyLastTabFor_$screen$showAll", it.key) }
                tabFormats.getOrNull(currentPage + 1)?.let { picasso.resumeTag(it.key) }
                tabFormats.getOrNull(currentPage - 1)?.let { picasso.resumeTag(it.key) }
            }

            // Moves the neighbouring Formats pagers to their adjoining tabs, the next to its first
            // and the previous to its last. At an edge tab it also resumes the image tag of the
            // format across the boundary.
            pager?.let { pager ->
                (pager.pageFragments[page + 1] as? Formats)?.let { next ->
                    next.selectPage(0)

                    if (currentPage == lastPage)
                        next.tabFormats.getOrNull(0)?.let { picasso.resumeTag(it.key) }
                }

                (pager.pageFragments[page - 1] as? Formats)?.let { previous ->
                    previous.selectPage(previous.pages.lastIndex)

                    if (currentPage == 0)
                        previous.tabFormats.getOrNull(previous.pages.lastIndex)?.let { picasso.resumeTag(it.key) }
                }
            }
        }
    }

    override fun registerPage(position: Int, page: ScreenId, pageFragment: ScreenFragment) {
        // Every page gets its own serialized format plus the shared flow type, showAll and query.
        // The printables flag, restrictions, and the project with editor state are added only when
        // they apply.
        pageFragment.withArguments(
            "argLayoutFormat" to tabFormats[position].toJsonString(),
            "argPickTemplateFlowType" to pickTemplateFlow,
            "argShowAll" to showAll,
            "search_query" to searchQuery
        )
        if (formatCategory?.key == "PRINTABLE_FORMATS")
            pageFragment.args.putBoolean("argInsidePrintablesCampaign", true)
        restrictedTemplate?.let { pageFragment.args.putSerialized("argRestrictedTemplate", it) }
        restrictions?.let { pageFragment.args.putString("argRestrictions", it.toString()) }
        if (project != null) {
            pageFragment.args.putSerialized("argProject", project!!)
            pageFragment.copyEditorState(editorState())
            pageFragment.args.putInt("argEditorCurrentPage", args.getInt("argEditorCurrentPage"))
        }
    }

    fun onEventMainThread(event: Event) {
        // When a custom format is added, with a value other than true, the custom category is
        // reloaded, but only while the activity is resumed. The category's formats are replaced as
        // well so later refreshes see the new list.
        if (event.key == "cmdAddCustomFormat" && event.value != true && formatCategory?.key == "CUSTOM_FORMATS") {
            val activity = toolbarActivity
            if (activity != null && activity.resumed) {
                val list = getCustomFormats()

                replaceFormats(list)

                formatCategory?.formats = list

                reload(true)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        val oldPage = currentPage
        val cachedFormat = tabFormats.getOrNull(position)

        // Logs only real tab changes: custom formats by size, such as custom_100x50mm, others by
        // key, and positions without a format by page name.
        if (position != currentPage)
            Analytics.logEvent("Switched format tab", mapOf("tab" to (
                cachedFormat?.let {
                    if (it.isCustom) "custom_${it.width}x${it.height}${it.unit}" else it.key
                } ?: pages[position].name.lowerCaseLocaleIndependent()
            )))

        super.onPageSelected(position)

        if (oldPage != position && cachedFormat != null && userVisible)
            // The last tab is remembered only for changes the user can see, and it feeds
            // lastTabKey in filterFormats.
            prefs.put("prefsKeyLastTabFor_${screen}${showAll}", cachedFormat.key)

        // Reaching the first tab resumes the previous outer pager's last format tag; reaching the
        // last tab resumes the next pager's first.
        pager?.let { pager ->
            if (position < oldPage) {
                (pager.pageFragments[pager.currentPage - 1] as? Formats)?.let { previous ->
                    if (position == 0)
                        previous.tabFormats.getOrNull(previous.pages.lastIndex)?.let { picasso.resumeTag(it.key) }
                }
            } else {
                (pager.pageFragments[pager.currentPage + 1] as? Formats)?.let { next ->
                    if (position == pages.lastIndex)
                        next.tabFormats.getOrNull(0)?.let { picasso.resumeTag(it.key) }
                }
            }
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For this request code, pending state is cleared, and only a successful result is passed
        // on to every page fragment.
        if (requestCode == 1122) {
            clearPending()

            if (resultCode == Activity.RESULT_OK)
                pageFragments.forEach { _, pageFragment -> pageFragment.onActivityResult(requestCode, resultCode, data) }
        }
    }

    override fun getPageStyle() = 1

    override fun getTabMode() = -2

    override fun getHasSnackbar(): Boolean = true

    override fun isSearchEnabled(): Boolean = true

    override fun isFloatingToolbar(): Boolean = false

    override val useTabs get() = true

    override val layoutId get() = R.layout.fragment_formats

    override fun getPageTransitionDuration() = 200L

    override fun isTabsFixed(): Boolean = false

    companion object {
        /**
         * The first entry matches selected tabs and the empty second entry matches everything
         * else, so color arrays list the selected color first.
         */
        val selectedStateSets = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            IntArray(0)
        )
    }
}
