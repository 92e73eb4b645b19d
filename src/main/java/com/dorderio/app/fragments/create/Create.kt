/*
 * Shows a tabbed pager of format category pages, built from the cached formats, with optional
 * settings, personalized and "add your own format" tabs around the category pages.
 * loadPagerContent chooses between filling the pager from Cache and calling refreshFromNetwork;
 * the fetch callback goes through onRefreshed, which reloads the pages or falls back to
 * checkHasFormats when nothing is shown. fillPagerFromCache rebuilds categories, and filterPager
 * turns them into visibleItems and pager pages. filterPager also works out the start tab and the
 * page that holds formatToOpen. registerPage then maps each pager position back to visibleItems by
 * subtracting leadingPageCount and passes each page fragment its arguments. Search suggestions and
 * suggestion clicks use the same category and format matching helpers, so the text a suggestion is
 * built from is also the text it is matched against.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.fragments.numericId
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.util.forEach
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.fragments.showScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.activeCompanyIdString as accountId
import com.dorderio.app.utilities.canCustomizeFormats
import com.dorderio.app.utilities.activeCompany as company
import com.dorderio.app.utilities.fetchFormats
import com.dorderio.app.utilities.getPrintableFormats
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isIABReady
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isMicroApp
import com.dorderio.app.utilities.isActive
import com.dorderio.app.utilities.isOfflineSheetVisibleElseShowOthers
import com.dorderio.app.utilities.isOnline
import com.dorderio.app.utilities.isPersonalizable
import com.dorderio.app.utilities.isPreprintAvailable
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isProFeatured
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.onResumeEvent
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.printablesCategory
import com.dorderio.app.utilities.restrictsFormats
import com.dorderio.app.utilities.toastCheckConnectionOrError as showError
import com.dorderio.app.utilities.showLicenses
import com.dorderio.app.utilities.showOnDemand
import com.dorderio.app.utilities.showPrintPaperPrompts
import com.dorderio.app.utilities.reportToSupport as sponsorOnDemand
import com.dorderio.app.utilities.startProFormatOrderIfAdmin
import com.dorderio.app.utilities.test.create
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.refreshing
import com.dorderio.core.base.tabLayout
import com.dorderio.core.base.onUiThread as runOnUi
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Search
import com.dorderio.core.util.alert as alertDialog
import com.dorderio.core.util.showWithContentDescriptions as display
import com.dorderio.core.util.getSerialized as getObject
import com.dorderio.core.util.humanize
import com.dorderio.core.util.putSerialized as putObject
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.view.LimitedViewPager
import com.dorderio.flyers.R
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import com.dorderio.app.DrawerItem as DrawerItem2
import common.ScreenId
import resources.color as colorOf
import resources.getString as formatString
import resources.dp as pixels
import common.put as putPref
import core.resources
import resources.getString as stringOf
import de.greenrobot.event.EventBus
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount
import extensions.withArguments as withArgs
import common.FolderRecycler
import common.initFolderRecycler
import common.saveFolderRecycler
import extensions.args as ensureArguments
import fragment.argsIndex as index
import screens.putIndex
import fragment.removeIndex
import fragment.setDefaultOrRecommended
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.fragment_create.*
import logging.log
import logging.logException as logThrowable
import org.json.JSONObject
import analytics.Analytics
import com.dorderio.app.model.FormatFilter
import search.SearchSuggestions as SuggestionAdapter

/**
 * Pager screen that also implements FolderRecycler; query submit and change are passed on
 * explicitly to FolderRecycler's implementations after this class handles them.
 */
class Create : PagerScreenFragment(), FolderRecycler {

  override val screen = Screen.CREATE
  /**
   * Index within visibleItems of the category page to start on; it does not count leading pages,
   * and pageLimit adds them back.
   */
  var defaultCategory = defaultPage
  /**
   * Every category after the cache source has been chosen and the printables category has been
   * added; visibleItems holds the ones actually turned into pages, in page order after the leading
   * pages.
   */
  val categories = mutableListOf<AccountInfo>()
  val visibleItems = mutableListOf<AccountInfo>()
  var pickTemplateFlow = PickTemplateFlow.CREATE
  var project: Project? = null
  var restrictions: JSONObject? = null
  /**
   * Holds either a format key, a numeric format id as text, or "PRINTABLE_FORMATS"; filterPager
   * stores in indexToOpen the visibleItems index of the page that contains it, and -1 means no
   * page was found.
   */
  var formatToOpen: String? = null
  var indexToOpen = -1
  var showAll = false
  /**
   * Set after a successful fetch so that the next read of needsNetworkRefresh returns false once
   * and clears the flag.
   */
  var skipHasContentCheck = false
  /**
   * Once a fetch has succeeded, onQueryTextSubmit no longer starts a refresh of its own.
   */
  var networkRefreshed = false
  /**
   * While true, getSuggestionsList does not cap the number of suggestions; collapsing the search
   * menu item resets it.
   */
  var moreFormatsOpen = false
  /**
   * Last text typed; the delayed analytics call compares against it so that only a query that
   * stayed unchanged is tracked.
   */
  var latestQuery = ""
  override var searchQuery = ""

  /** Number of extra pages (settings, personalized) shown in front of the category pages. */
  val leadingPageCount: Int
    get() = (if (!isPremium && (!isMicroApp || canCustomizeFormats && (!isProFeatured || !showAll))) 1 else 0) +
      (if (!isPersonalizable || showAll) 0 else 1)

  /**
   * Pager position of the start page, e.g. with 2 leading pages and defaultCategory 3 it is 5; the
   * setter does the reverse and subtracts the leading pages.
   */
  override var pageLimit: Int
    get() = leadingPageCount + defaultCategory
    set(value) { defaultCategory = value - leadingPageCount }

  override fun restorePage(page: Int) {
    defaultCategory = page
  }

  override val layoutId get() = R.layout.fragment_create

  override fun useTabs() = true

  override val swipeEnabled: Boolean
    get() = true

  override fun isLoadingStateNeeded() = false

  override val switchDelay: Long
    get() = 200L

  override val suggestionHint: Int
    get() = 1

  /**
   * True only for a micro app with exactly one category and no leading pages; refreshTabs and
   * fillPagerFromCache hide the tab layout in that case.
   */
  override val isNotScheduleScreen: Boolean
    get() = isMicroApp && categories.size == 1 && leadingPageCount == 0

  override val isSinglePageMode: Boolean
    get() = isMicroApp && leadingPageCount == 0 && super.isSinglePageMode

  /**
   * Same condition that onSearchOpened and getSuggestionsList use to decide whether searching
   * across all templates is offered.
   */
  override val canSearchAllTemplates: Boolean
    get() = showAll || !isMicroApp || isProFeatured

  /**
   * Completion handler for fetchFormats. For a voluntary refresh, changed data reloads the pages
   * without analytics and then checks for formats on the UI thread. Unchanged data with no
   * categories shows the refresh button and then either checks for formats or reports the problem
   * when offline. A non-voluntary success waits for showOnDemand before reloading, and a failure
   * only shows the refresh button.
   */
  fun onRefreshed(voluntaryRefresh: Boolean, changed: Boolean, success: Boolean) {
    if (voluntaryRefresh) {
      setProgressVisibility(View.GONE)

      if (changed) {
        onVisibilityChanged(true, false)
        if (success)
          runOnUi { checkHasFormats() }
      } else {
        if (categories.isEmpty()) {
          bRefresh?.visibility = View.VISIBLE
          if (isOnline)
            checkHasFormats()
          else
            activity?.sponsorOnDemand("no_format_categories")
        }

        onPagerRefreshed()
      }
    } else if (success) {
      activity?.showOnDemand {
        setProgressVisibility(View.GONE)
        onVisibilityChanged(true)
      }
    } else {
      setProgressVisibility(View.GONE)
      bRefresh?.visibility = View.VISIBLE
    }

    // Print sizes are only checked after a success; an inactive micro app returns early unless
    // showAll is set.
    if (success && isPreprintAvailable) {
      if (!showAll) {
        val app = microApp
        if (app != null && !app.isActive)
          return
      }

      if (showAll || !isMicroApp) {
        // Flattens the print sizes into strings, e.g. key "k" with a 100 by 150 size gives
        // "100x150k". Comparing the snapshot taken before the prompts with one taken after them
        // shows whether the sizes changed.
        fun printSizesStructure() = Cache.printSizes.flatMap { (key, sizes) ->
          sizes.map { "${it.width}x${it.height}$key" }
        }

        val currentPrintSizesStructure = printSizesStructure()

        // Reload the pages if the available print sizes changed meanwhile
        activity?.showPrintPaperPrompts {
          if (success && currentPrintSizesStructure != printSizesStructure())
            onVisibilityChanged(true, false)
        }
      }
    }
  }

  override fun refreshTabs() {
    super.refreshTabs()

    tabLayout?.visibility = if (isNotScheduleScreen) View.GONE else View.VISIBLE
  }

  /**
   * argFormatToOpen is removed from the arguments after it is read, so it only counts once. In the
   * CREATE flow with a specific format (other than printables) the cache is skipped and a
   * non-voluntary fetch runs. Otherwise the pager is filled from whichever of the two cached lists
   * showAll and isProFeatured select.
   */
  override fun loadPagerContent() {
    val restoreFormatToOpen = arguments?.getString("argFormatToOpen")

    if (restoreFormatToOpen != null)
      arguments?.remove("argFormatToOpen")

    if (!(pickTemplateFlow == PickTemplateFlow.CREATE &&
          restoreFormatToOpen != null && restoreFormatToOpen != "PRINTABLE_FORMATS")) {
      val cachedFormats = if (showAll && isProFeatured) Cache.allFormats else Cache.availableFormats

      if (cachedFormats.isEmpty()) {
        // needsNetworkRefresh is read once and kept, because each read may clear
        // skipHasContentCheck. If no refresh is needed, the cache fills the pager now and the
        // fetch runs as voluntary.
        val refreshFirst = needsNetworkRefresh
        if (!refreshFirst)
          fillPagerFromCache()
        refreshFromNetwork(!refreshFirst)
      } else {
        fillPagerFromCache()

        if (needsNetworkRefresh)
          refreshFromNetwork(false)
        else if ((!showAll || !isProFeatured) && Cache.isStale)
          refreshFromNetwork(true)

        checkHasFormats()

        // Logged in, billing not ready and no cached licenses: showLicenses is called with null.
        if (isLoggedIn && !isIABReady) {
          if (Cache.licenses.isEmpty())
            activity.showLicenses(null)
        }
      }
    } else {
      refreshFromNetwork(false)
    }
  }

  /**
   * Rebuilds both lists from Cache. A micro app that is not in showAll mode and cannot customize
   * formats keeps only categories whose key, or one of whose format keys, is in
   * FormatFilter.DEFAULT.keys. showAll with isProFeatured uses all format categories. Every other
   * case uses Cache.formatCategories.
   */
  fun fillPagerFromCache() {
    setProgressVisibility(View.GONE)
    bRefresh?.visibility = View.GONE

    visibleItems.clear()
    categories.clear()
    categories.addAll(
      when {
        isMicroApp && !showAll && !canCustomizeFormats ->
          Cache.formatCategories.asSequence().filter {
            it.key in FormatFilter.DEFAULT.keys!! ||
              it.formats.asSequence().any { format -> format.key in FormatFilter.DEFAULT.keys!! }
          }.toList()
        showAll && isProFeatured -> Cache.allFormatCategories
        else -> Cache.formatCategories
      }
    )

    // If any category is printable, a printables category built from all printable formats is
    // inserted at index 0, so it becomes the first category page.
    if (isPreprintAvailable && (showAll || !isMicroApp)) {
      if (categories.any { it.isPrintable })
        categories.add(0, printablesCategory(categories.getPrintableFormats()))
    }

    if (isNotScheduleScreen) {
      if (toolbarActivity?.isTabLayoutShown == true)
        toolbarActivity?.setTabLayoutHidden(true)
    }

    filterPager(searchQuery)

    // formatToOpen is still set but filterPager found no page for it. In the CREATE flow a micro
    // app puts it into the activity intent and posts DrawerItem.MORE, an online non-micro app
    // starts the pro format order, and any other case shows a toast. In every case the value is
    // then cleared.
    if (formatToOpen != null && indexToOpen < 0) {
      if (pickTemplateFlow == PickTemplateFlow.CREATE) {
        when {
          isMicroApp && !showAll -> {
            activity?.intent?.putExtra("argFormatToOpen", formatToOpen!!)
            EventBus.getDefault().post(DrawerItem.MORE)
          }
          !isMicroApp && isOnline ->
            activity?.startProFormatOrderIfAdmin(1, arrayOf<Pair<String, Any?>>("argFormatToOpen" to formatToOpen!!), null)
          else -> toast(R.string.could_not_open_format)
        }
      }

      formatToOpen = null
    }
  }

  /**
   * When searching across all templates is allowed, a non-empty query opens the TEMPLATES screen
   * with the query, showAll, project JSON, editor page, index and flow. Otherwise the current
   * pager is filtered through onQueryTextSubmit. The method always returns true.
   */
  override fun onSearchOpened(query: String): Boolean {
    if (query.isNotEmpty() && (!isMicroApp || showAll || isProFeatured)) {
      toolbarActivity?.let { activity ->
        val f = Screen.TEMPLATES.create()

        f.withArgs(
          "search_query" to query,
          "argShowAll" to showAll,
          "argProject" to project?.toJsonString(),
          "argEditorCurrentPage" to (arguments?.getInt("argEditorCurrentPage") ?: 0),
          "index" to index,
          "argPickTemplateFlowType" to pickTemplateFlow
        )

        activity.showScreen(f, R.id.container, Transition.OPEN, true, true)
      }
    } else {
      onQueryTextSubmit(query)
    }

    return true
  }

  /**
   * Maps the ids of the special suggestion items to submit actions; plain suggestions and unknown
   * ids fall through to SUGGESTION.
   */
  override fun onSuggestionClick(suggestion: Any?): Search.Submit {
    return when ((suggestion as? SuggestionAdapter.Item)?.id) {
      "MORE_FORMATS" -> {
        // Lifts the suggestion cap and runs the same query again so the list is rebuilt in full.
        // After a short delay the dropdown is opened again if it closed; any error there is only
        // logged.
        moreFormatsOpen = true

        (activity as? Search)?.run {
          // Reopen to apply the new suggestion limit
          onQueryTextChange(query)

          runDelayed(201L) {
            try {
              val autoComplete = (searchView as? com.dorderio.core.view.SearchView)?.autoComplete
              if (autoComplete != null && !autoComplete.isPopupShowing)
                autoComplete.showDropDown()
            } catch (e: Throwable) {
              logThrowable(6, e)
            }
          }
        }

        Search.Submit.NOTHING
      }
      "SEARCH_CURRENT_FORMAT" -> {
        Search.Submit.QUERY
      }
      "SEARCH_ALL" -> {
        Search.Submit.QUERY_FROM_BUTTON
      }
      else -> {
        Search.Submit.SUGGESTION
      }
    }
  }

  /**
   * The suggestion text is either a category title, which selects that page, or a format text made
   * by getFormatSuggestionText. A format text selects its category page and, after 100 ms, the
   * matching format inside the Formats page. The first match returns, so later duplicates are
   * ignored.
   */
  override fun onSuggestionClick(suggestion: String) {
    visibleItems.forEachIndexed { i, category ->
      val page = leadingPageCount + i

      if (category.getCategoryTitle() == suggestion) {
        selectPage(page)
        return
      }

      // The printables category is skipped here, the same way getSuggestionsList skips it when
      // building format suggestions.
      if (categoryMatchesQuery(category, suggestion) && category.key != "PRINTABLE_FORMATS") {
        category.formats.asSequence().forEach { format ->
          if (format.getFormatSuggestionText(category) == suggestion) {
            selectPage(page)

            runDelayed(100L) {
              (pageFragments[page] as? Formats)?.let { formats ->
                formats.selectPage(formats.formats.indexOfFirst { it.getFormatSuggestionText(category) == suggestion })
              }
            }
            return
          }
        }
      }
    }
  }

  /**
   * A category matches if its own title matches, or if any of its formats matches by title,
   * details or measurements.
   */
  fun categoryMatchesQuery(cat: AccountInfo, query: String) =
    cat.title.matches(query) || cat.formats.asSequence().any { it.formatMatchesQuery(query) }

  fun CachedAccount.formatMatchesQuery(query: String) =
    title.matches(query) || details.resources().matches(query) || measurements.resources().matches(query)

  /**
   * Falls back to the name only for a CachedAccount whose title is empty.
   */
  fun AccountInfo.getCategoryTitle(): String =
    if (this !is CachedAccount || title.isNotEmpty()) title else (this as CachedAccount).name

  /**
   * Builds the text with a string resource from the format's title (or its name when the title is
   * empty) and the category title; clicks are compared against this same text.
   */
  fun CachedAccount.getFormatSuggestionText(category: AccountInfo): String =
    formatString(R.string.s1_s2_in_brackets, if (title.isNotEmpty()) title else name, category.title)

  /**
   * For a non-empty query, builds the list from the button items plus the category and format
   * suggestions. An empty query gives an empty list.
   */
  override fun getSuggestionsList(query: String): List<Any> {
    val suggestions = mutableListOf<Any>()

    if (query.isNotEmpty()) {
      val (category, selectedFormat) = (pageFragments[currentPage] as? Formats)?.run {
        category to formats.getOrNull(currentPage)
      } ?: Pair(null, null)

      if (selectedFormat == null)
        log("No selected format detected")

      // The "search in current format" button is always present; its label uses the selected
      // format's title, then its name, then the category title, and finally an empty string.
      val buttonsList = mutableListOf(SuggestionAdapter.Item(
        "SEARCH_CURRENT_FORMAT",
        formatString(
          R.string.search_s1_in_s2_templates,
          "'$query'",
          selectedFormat?.title?.takeIf { it.isNotEmpty() } ?: selectedFormat?.name ?: category?.title ?: ""
        )
      ))

      if (!isMicroApp || showAll || isProFeatured)
        buttonsList.add(SuggestionAdapter.Item(
          "SEARCH_ALL",
          formatString(R.string.search_s_in_all_templates, "'$query'"),
          color = colorOf(null, R.color.accent)
        ))

      // Cap on the number of shown items, e.g. screen height 1920 and 96 px of margins give (1920
      // - 96) * 3 / 5 / 48 = 22. It is 0 on a phone in landscape and unlimited when "more" was
      // chosen.
      var maxItems = if (moreFormatsOpen) Int.MAX_VALUE
      else if (!isTablet && isLandscape) 0
      else (realScreenSize.y - pixels(ToolbarActivity.textMargin) * 2) * 3 / 5 / 48

      val allSuggestions = ArrayList<String>()

      categories.asSequence()
        .filter { it.title.matches(query) }
        .forEach { allSuggestions.add(it.getCategoryTitle()) }

      categories.asSequence()
        .filter { it.key != "PRINTABLE_FORMATS" && categoryMatchesQuery(it, query) }
        .forEach { cat ->
          cat.formats.asSequence()
            .filter { it.formatMatchesQuery(query) }
            .forEach { allSuggestions.add(it.getFormatSuggestionText(cat)) }
        }

      // If the cap cannot hold the buttons plus at least one suggestion, the buttons go first and
      // the cap is lifted. The check at the end then does not add them a second time, unless
      // moreFormatsOpen is set.
      if (maxItems <= buttonsList.size + (if (allSuggestions.isEmpty()) 0 else 1)) {
        suggestions.addAll(buttonsList)
        maxItems = Int.MAX_VALUE
      }

      // Example: cap 5, 2 buttons and 10 suggestions gives 10 - 2 > 5, so "More" becomes a third
      // button, 5 - 3 = 2 suggestions are taken, and the 3 buttons follow, for 5 items in all.
      if (allSuggestions.size - buttonsList.size > maxItems) {
        // Add the "More..." button and limit the number of formats shown
        buttonsList.add(0, SuggestionAdapter.Item("MORE_FORMATS", stringOf(R.string.more)))
        suggestions.addAll(allSuggestions.take(maxItems - buttonsList.size))
      } else {
        suggestions.addAll(allSuggestions)
      }

      if (maxItems < Int.MAX_VALUE || moreFormatsOpen)
        suggestions.addAll(buttonsList)
    }

    return suggestions
  }

  /**
   * Turns categories into visibleItems and pager pages, records the page that holds formatToOpen,
   * and picks the start tab. If formatToOpen parses as a number, formats are matched on numericId;
   * otherwise they are matched on key.
   */
  fun filterPager(query: String) {
    val formatIdToOpen = try {
      formatToOpen?.toLong()
    } catch (e: NumberFormatException) {
      null
    }
    var matchingFormat: CachedAccount? = null

    fun AccountInfo.fullyMatchesQuery() = title.equals(query, true)

    // Besides answering, it stores the matching format in matchingFormat, which is later sent as
    // argLayoutFormat.
    fun CachedAccount.shouldBeOpened() =
      when {
        formatIdToOpen != null -> numericId == formatIdToOpen
        else -> key == formatToOpen
      }.also {
        if (it)
          matchingFormat = this
      }

    fun AccountInfo.isOrContainsFormatToBeOpened() = when {
      formatToOpen == "PRINTABLE_FORMATS" -> key == "PRINTABLE_FORMATS"
      formatToOpen != null -> (this as? CachedAccount)?.shouldBeOpened() == true || formats.asSequence().any { it.shouldBeOpened() }
      else -> false
    }

    // Keeps categories whose title, or any of whose format titles, equals the query ignoring case.
    var filteredCategories: List<AccountInfo> = categories.asSequence()
      .filter { it.fullyMatchesQuery() || it.formats.asSequence().any { format -> format.fullyMatchesQuery() } }
      .toList()

    // When nothing matches, the enabled categories are used instead: a category must be enabled
    // and either have no formats or have at least one enabled format. When online, that format
    // must also be unfiltered.
    if (filteredCategories.isEmpty()) {
      val isEnabledFormat: (CachedAccount) -> Boolean =
        if (isOnline) CachedAccount::isEnabledAndUnfiltered else CachedAccount::isEnabled
      val enabledCategories = categories.filter {
        if (it.isEnabled) {
          if (it.formats.isNotEmpty())
            it.formats.asSequence().any(isEnabledFormat)
          else true
        } else false
      }
      filteredCategories = enabledCategories
    }

    // A format whose title fully matches the query becomes the format to open
    if (query.isNotEmpty() && query != stringOf(R.string.printables) && formatToOpen == null) {
      filteredCategories.any { category ->
        category.key != "PRINTABLE_FORMATS" && category.formats.asSequence().any { format ->
          format.fullyMatchesQuery().also {
            if (it)
              formatToOpen = format.key
          }
        }
      }
    }

    // If formatToOpen is not in the filtered list, all categories are shown so that its page still
    // exists.
    val pagesToShow =
      if (formatToOpen != null && filteredCategories.none { it.isOrContainsFormatToBeOpened() }) categories
      else filteredCategories

    var indexToSelect = -1

    pagesToShow.forEachIndexed { i, category ->
      visibleItems.add(category)

      // Non-CachedAccount categories (such as printables) get a FORMATS page. A category whose key
      // is outside the defaults gets the grid when formats are restricted and showAll is off.
      // Online, or with a numeric id and a layout, it gets TEMPLATES; otherwise it gets the grid.
      val page = when {
        category !is CachedAccount -> Screen.FORMATS
        !showAll && restrictsFormats && category.key !in FormatFilter.DEFAULT.keys!! -> Screen.GRID_TEMPLATES
        isOnline || category.numericId != 0L && category.layout != null -> Screen.TEMPLATES
        else -> Screen.GRID_TEMPLATES
      }

      addPage(
        page,
        category.title,
        testKey = if (category.key == "CUSTOM_FORMATS") create.button.custom.key else create.button.key(category.key)
      )

      // If several categories contain the format to open, the last one wins.
      if (category.isOrContainsFormatToBeOpened()) {
        indexToOpen = i
        indexToSelect = i
      }
    }

    var hasPageToSelect = formatToOpen != null

    // With a query and no format to open, the first category whose title equals the query is
    // selected; printables only counts when the query equals its label.
    if (query.isNotEmpty() && formatToOpen == null) {
      val index = filteredCategories.indexOfFirst {
        it.fullyMatchesQuery() && (it.key != "PRINTABLE_FORMATS" || query == stringOf(R.string.printables))
      }

      if (index > -1) {
        indexToSelect = index
        hasPageToSelect = true
      }
    }

    // The extra tabs are only added when at least one category page exists; the offline "add your
    // own format" tab comes last, which onVisibilityChanged relies on when it uses count - 2.
    if (count > 0) {
      val hasSettingsTab = !isPremium && !isMicroApp || canCustomizeFormats && (!showAll || restrictsFormats)

      if (hasSettingsTab)
        addPage(Screen.BLANK, iconId = R.drawable.ic_tune_24dp, testKey = create.button.settings.key)

      if (isPersonalizable && !showAll)
        addPage(
          Screen.PLACEHOLDERS,
          "Personalized",
          testKey = create.button.personalized.key,
          position = if (hasSettingsTab) 1 else 0
        )

      if (!isOnline && hasSettingsTab && !isProFeatured)
        addPageWithTitleId(Screen.BLANK, R.string.add_your_own_format, testKey = create.button.addYourOwnFormat.key)

      // Without restored state or an explicit target, the tab saved by onPageSelected under the
      // same key is reused. Failing that, and if not refreshing, the first non-CachedAccount item
      // is used, or a later current page, e.g. currentPage 4 minus 2 leading pages gives index 2.
      val startIndex = if (!restored && !hasPageToSelect) {
        // Reopen the tab that was selected last time
        val lastTab = prefs.getString("prefsKeyLastTabFor_$screen$showAll", null)
        val lastTabIndex = if (lastTab != null) visibleItems.indexOfFirst { it.key == lastTab } else -1

        if (lastTabIndex > -1) lastTabIndex
        else if (!refreshing) {
          var index = visibleItems.indexOfFirst {
            it !is CachedAccount && !(showAll && isMicroApp && it.key in FormatFilter.DEFAULT.keys!!)
          }.coerceAtLeast(0)
          val latestPageSelection = currentPage - leadingPageCount

          if (query.isEmpty() && index < latestPageSelection && latestPageSelection < count)
            index = latestPageSelection

          index
        } else indexToSelect
      } else indexToSelect

      // -1 leaves defaultCategory unchanged.
      if (startIndex > -1)
        defaultCategory = startIndex
    }

    // If a restricted template argument is present, PickTemplateActivity starts after 500 ms with
    // all of this fragment's arguments, argShowSet and the matched format as JSON, using request
    // code 9200.
    if (!restored && ensureArguments().containsKey("argRestrictedTemplate")) {
      runDelayed(500L) {
        activity?.startActivityForResult(
          activity?.let { Intent(it, PickTemplateActivity::class.java) }
            ?.putExtras(ensureArguments())
            ?.putExtra("argShowSet", true)
            ?.putExtra("argLayoutFormat", matchingFormat?.toJsonString()),
          9200
        )
      }
    }
  }

  /**
   * While the offline sheet is shown, nothing is fetched; only a non-voluntary call with no
   * categories shows the refresh button. showAll with isProFeatured fetches from a fixed account
   * instead of the active company's id.
   */
  fun refreshFromNetwork(voluntaryRefresh: Boolean) {
    if (activity.isOfflineSheetVisibleElseShowOthers()) {
      if (!voluntaryRefresh && categories.isEmpty())
        bRefresh?.visibility = View.VISIBLE
      return
    }

    setProgressVisibility(View.VISIBLE)
    bRefresh?.visibility = View.GONE

    fetchFormats(activity, if (showAll && isProFeatured) "dorderio" else accountId, voluntaryRefresh) { success, changed ->
      if (success) {
        // Marks the data as fresh: the next needsNetworkRefresh read returns false, and searches
        // no longer start a fetch.
        skipHasContentCheck = true
        networkRefreshed = true
      }

      if (success) {
        // With no companies cached, onRefreshed waits until showOnDemand has run.
        if (Cache.companies == null) {
          activity?.showOnDemand {
            onRefreshed(voluntaryRefresh, changed, success)
          }
        } else {
          onRefreshed(voluntaryRefresh, changed, success)
        }
      } else {
        onRefreshed(voluntaryRefresh, changed, success)
      }
    }
  }

  /**
   * Reading this clears skipHasContentCheck, so callers should read it once. It is false only when
   * the measure unit is known (or the user is not logged in), print sizes are not needed or
   * already cached, and the relevant category list is not empty.
   */
  val needsNetworkRefresh: Boolean
    get() {
      if (skipHasContentCheck) {
        skipHasContentCheck = false
        return false
      }

      if (!isLoggedIn || prefs.contains("paper_measure_unit") || Cache.paperMeasureUnit != null) {
        if ((Cache.printSizes.isNotEmpty() || !isPreprintAvailable || !showAll && isMicroApp) &&
          (if (showAll && isProFeatured) Cache.allFormatCategories else Cache.formatCategories).isNotEmpty()
        )
          return false
      }

      return true
    }

  override fun refresh() {
    // A refresh that is not needed is passed on as voluntary.
    refreshFromNetwork(!needsNetworkRefresh)
  }

  override fun onQueryTextSubmit(query: String): Boolean {
    // An empty query moves the pager past the leading pages after 10 ms if it is on one of them.
    if (query.isEmpty()) {
      runDelayed(10L) {
        val leading = leadingPageCount
        if (currentPage < leading)
          selectPage(leading)
      }
    } else if (!networkRefreshed && needsNetworkRefresh) {
      val progress = view?.findViewById<View>(R.id.progressMain)
        ?: activity?.findViewById<View>(R.id.progressMain)

      if (progress == null || progress.visibility != View.VISIBLE)
        refreshFromNetwork(false)
    }

    return super<FolderRecycler>.onQueryTextSubmit(query)
  }

  override fun onQueryTextChange(newText: String): Boolean {
    latestQuery = newText
    // Tracks the search only if the query still equals this text, ignoring case, one second later
    // and has more than one character.
    runDelayed(1000L) {
      if (latestQuery.equals(newText, true) && newText.length > 1) {
        Analytics.track("Search formats", mapOf("query" to newText))
      }
    }

    return super<FolderRecycler>.onQueryTextChange(newText)
  }

  override fun onMenuItemActionExpand(item: MenuItem): Boolean {
    return true
  }

  override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
    // Restores the suggestion cap for the next search.
    moreFormatsOpen = false
    return true
  }

  /**
   * Runs when the pager has no pages. With a query, it filters again with an empty one. With
   * categories that are all hidden, it re-enables every category and format and reloads. With no
   * categories, it shows the refresh button and a dialog, or reports the problem when offline.
   */
  fun checkHasFormats() {
    if (count == 0) {
      if (searchQuery.isNotEmpty()) {
        filterPager("")
      } else if (categories.isNotEmpty()) {
        toast(R.string.format_settings_override)

        // Nothing would be shown, so enable everything again
        categories.forEach {
          it.isEnabled = true
          it.formats.forEach { format ->
            format.isEnabled = true
          }
        }

        loadPagerContent()
      } else {
        bRefresh?.visibility = View.VISIBLE

        if (isOnline) {
          val message =
            if (hasPermission("campaigns_manage"))
              stringOf(R.string.there_are_no_campaigns_live_yet_you_can_create_campaigns_with_your_own_templates_etc)
            else
              formatString(
                R.string.there_are_no_campaigns_available_yet_s_is_working_on_getting_their_templates_ready_etc,
                company?.name ?: "Acme"
              )

          alertDialog(message, null) {
            positiveButton(android.R.string.ok) {}
          }.display()
        } else {
          activity?.sponsorOnDemand("no_format_categories")
        }
      }
    }
  }

  override fun onVisibilityChanged(visibleToUser: Boolean, reportAnalytics: Boolean) {
    super.onVisibilityChanged(visibleToUser, reportAnalytics)

    // When the settings tab applies, the pager is limited to pages 1 and up. Offline without pro
    // features it also stops at count - 2, e.g. 6 pages gives a maximum of 4.
    if (!isPremium && count > 0 && (!isMicroApp || canCustomizeFormats && (!showAll || restrictsFormats))) {
      val pager = vp as LimitedViewPager?
      if (pager != null) {
        val maxPage = if (!isOnline && !isProFeatured) count - 2 else Int.MAX_VALUE
        pager.minPage = 1
        pager.maxPage = maxPage
      }
    }
  }

  override fun onPageSelected(position: Int) {
    val oldPosition = currentPage
    // Leading pages give a negative index, so getOrNull returns null: analytics then uses the
    // humanized page name, and no tab is saved.
    val formatAtIndex = visibleItems.getOrNull(position - leadingPageCount)

    if (position != currentPage) {
      Analytics.track(
        "Switched campaign tab",
        mapOf("tab" to (formatAtIndex?.key ?: pages[position].name.humanize()))
      )
    }

    super.onPageSelected(position)

    if (oldPosition != position && formatAtIndex != null) {
      // Saves the category key under the same preference key that filterPager reads to reopen the
      // last tab.
      putPref(prefs, "prefsKeyLastTabFor_$screen$showAll", formatAtIndex.key)
    }
  }

  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)

    opticalPageLimit = false
    // The refresh button does nothing while the offline sheet is shown.
    bRefresh.setOnClickListener {
      if (!activity.isOfflineSheetVisibleElseShowOthers())
        refresh()
    }

    tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) {
      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {
      }

      override fun onTabSelected(tab: TabLayout.Tab?) {
        // Only BLANK tabs are handled: position 0 is the settings tab and any later position is
        // "add your own format".
        if (!resumed && tab != null && pages[tab.position] == Screen.BLANK && isResumed && isVisible) {
          // The settings tab comes first, the "add your own format" tab comes last
          val addOwnFormat = tab.position > 0
          val referrer = if (addOwnFormat) "add own format text" else "settings icon"

          Analytics.track("Customize formats", mapOf("from" to referrer))

          // If the custom format options and units are cached, the dialog or FormatOrderActivity
          // opens at once. Otherwise showPrintPaperPrompts loads them first under a progress
          // indicator, and a failed load shows an error.
          if (Cache.customFormatOptions.isNotEmpty() && Cache.customFormatUnits.isNotEmpty()) {
            if (addOwnFormat) {
              toolbarActivity?.showDialogFactory(DialogScreen.ADD_FORMAT)
            } else {
              // Request 6001 comes back in onActivityResult, which reloads the pages on RESULT_OK.
              startActivityForResult(activity?.let { Intent(it, FormatOrderActivity::class.java) }, 6001)
            }
          } else {
            setProgressVisibility(View.VISIBLE)

            activity.showPrintPaperPrompts { loaded ->
              setProgressVisibility(View.GONE)

              if (!loaded) {
                showError()
              } else if (addOwnFormat) {
                toolbarActivity?.showDialogFactory(DialogScreen.ADD_FORMAT)
              } else {
                startActivityForResult(activity?.let { Intent(it, FormatOrderActivity::class.java) }, 6001)
              }
            }
          }
        }
      }
    })
  }

  override fun onResume() {
    super.onResume()

    activity?.setTitle(R.string.select_a_template)
    activity?.onResumeEvent()
  }

  override fun onStart() {
    super.onStart()

    // After a start while refreshing, stale data gets a voluntary fetch if no full refresh is
    // needed.
    if (refreshing && !needsNetworkRefresh && Cache.isStale)
      refreshFromNetwork(true)
  }

  /**
   * Settings and personalized pages get no arguments; every other position is mapped to
   * visibleItems by subtracting leadingPageCount.
   */
  override fun registerPage(position: Int, page: ScreenId, pageFragment: ScreenFragment) {
    if (page != Screen.BLANK && page != Screen.PLACEHOLDERS) {
      val adapterIndex = position - leadingPageCount
      val format = visibleItems[adapterIndex]

      pageFragment.withArgs(
        "argPickTemplateFlowType" to pickTemplateFlow,
        "argShowAll" to showAll,
        "search_query" to searchQuery
      )

      restrictions?.let {
        pageFragment.ensureArguments().putString("argRestrictions", it.toString())
      }

      if (page != Screen.TEMPLATES && page != Screen.GRID_TEMPLATES) {
        // Category pages get the default or recommended format. The page whose index matches
        // indexToOpen also gets formatToOpen, which is then cleared so that only one page receives
        // it.
        pageFragment.setDefaultOrRecommended(format.key)

        if (adapterIndex == indexToOpen) {
          pageFragment.ensureArguments().putString("argFormatToOpen", formatToOpen!!)
          formatToOpen = null
          indexToOpen = -1
        }
      } else {
        // Template pages get their category serialized as argLayoutFormat.
        pageFragment.ensureArguments().putObject("argLayoutFormat", format)
      }

      // With a project, the page gets the project, this fragment's index and the editor page from
      // this fragment's arguments.
      project?.let { project ->
        pageFragment.ensureArguments().putObject("argProject", project)

        pageFragment.putIndex(index)
        pageFragment.ensureArguments().putInt("argEditorCurrentPage", ensureArguments().getInt("argEditorCurrentPage"))
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // 6001 with RESULT_OK reloads the pages and returns; any other result falls through to the
    // next check, which does not match.
    if (requestCode == 6001) {
      removeIndex()

      if (resultCode == Activity.RESULT_OK) {
        onVisibilityChanged(true)
        return
      }
    }

    // 1122 with RESULT_OK is forwarded to every page fragment.
    if (requestCode == 1122) {
      removeIndex()

      if (resultCode == Activity.RESULT_OK)
        pageFragments.forEach { _, fragment ->
          fragment.onActivityResult(requestCode, resultCode, data)
        }
    }
  }

  fun onEventMainThread(item: DrawerItem2) {
    if (item == DrawerItem.CREATE)
      // pageLimit is the leading pages plus defaultCategory, so this selects the start category
      // page.
      selectPage(pageLimit)
  }

  /**
   * Reads the flow, restrictions, project, format to open and showAll from the arguments;
   * argRestrictions must be valid JSON, or the JSONObject constructor throws.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val args = ensureArguments()

    (args.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let {
      pickTemplateFlow = it
    }

    if (args.containsKey("argRestrictions"))
      restrictions = JSONObject(args.getString("argRestrictions")!!)

    project = args.getObject("argProject", object : TypeToken<Project>() {})
    formatToOpen = args.getString("argFormatToOpen")
    showAll = args.getBoolean("argShowAll")

    initFolderRecycler(args, savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    saveFolderRecycler(outState)
  }

  fun onEventMainThread(event: Event) {
    // A change to the formats, or a custom format added while the toolbar activity is resumed,
    // reloads the pages; every other event is passed to handleEvent.
    if (event.command == "cmdNotifyFormatsChanged" ||
      event.command == "cmdAddCustomFormat" && event.value == true && toolbarActivity?.resumed == true
    ) {
      onVisibilityChanged(true)
    } else {
      toolbarActivity?.handleEvent(event)
    }
  }
}
