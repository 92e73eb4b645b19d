/*
 * Shows a list of font families to pick from or, when opened with a "chosen_family" argument, one
 * row per style of a single family. The `cache` getter builds the rows: brand-kit families, then
 * stock `Fonts` families, filtered by language and search text. It also sets `nestedFamily` and
 * `currentFamily`, and can schedule a one-time scroll. Row and expand clicks lead to `selectFont`,
 * which closes or navigates back and posts "cmdFontSelected". `onEventMainThread` applies incoming
 * selections, search text from other instances, upload progress and argument updates, rereading
 * arguments through `loadArguments` as in `onCreate`.
 */
package com.dorderio.app.fragments.editor

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import extensions.withArguments as withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.getFontFamilies as getBrandKitFontFamilies
import com.dorderio.app.model.getFonts as getBrandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.pickBrandKitContext as chooseBrandKitContext
import com.dorderio.app.utilities.normalizeStyle as formatStyleName
import com.dorderio.app.utilities.hasCompanies as hasCompany
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isItalicStyle
import com.dorderio.app.utilities.isLoggedIn as isSignedIn
import com.dorderio.app.utilities.normalizeStyle
import com.dorderio.app.utilities.parseFontFamilyAndVariant as parseFontFileName
import com.dorderio.app.utilities.toastCheckConnectionOrError as showError
import com.dorderio.app.utilities.fontWeightFromStyle as styleWeight
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.useCompanyAssets
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.popBackStackSafely
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.alert
import com.dorderio.core.util.clearFocusOnImeAction as clearFocusAndHideKeyboardOnSearchAction
import com.dorderio.core.util.addTextChangeListener as onTextChanged
import com.dorderio.core.util.placeToaster as setLongClickToast
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.textString
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import decoration.BottomSpaceDecoration
import decoration.ListDividerDecoration
import fragments.argFontFamily
import fragments.argPreviewText
import extensions.args
import extensions.isActive as isAttached
import extensions.hasView as isViewCreated
import helpers.setArgName as setArgFontFamily
import helpers.setArgText as setArgPreviewText
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.fragment_font_picker.*
import logging.logDebug
import logging.logException as logThrowable
import logging.logWarning
import com.dorderio.app.model.FontFamily2
import com.dorderio.app.model.FontSelection
import com.dorderio.app.model.PdfImportStatus
import picker.PickerFragment
import search.TextMatcher
import ui.applyInsetPadding as applyNavigationBarInsets
import ui.applyTopInsetPadding as applyStatusBarInsets
import resources.dimen as dimenPx
import resources.dp as dpToPx
import resources.dp as dpToPxFloat
import helpers.formatNumber
import resources.getString as formatResourceString
import resources.color as resolveColor
import resources.getString as resourceString
import views.setPaddingBottom as setBottomPadding
import kotlin.math.max
import extensions.lifecycleActivity

/**
 * Items are FontFamily objects. In nested mode every row holds the same family object, and the row
 * position picks the style through getFontNameAt.
 */
class FontPicker : PickerFragment<FontFamily>() {
    override val screen = Screen.FONT_PICKER

    /**
     * Every sticky section header is 28dp tall, whatever the position.
     */
    override fun getSectionHeaderHeight(position: Int) = dpToPx(28)

    /**
     * Phones in portrait get one column; tablets and landscape screens get two.
     */
    override val spanCount get() = if (!isTablet && !isLandscape) 1 else 2

    /**
     * Position 0 always starts a section. In nested mode nothing else does, so the style list has
     * one header. In the family list a section starts right after the currentFamily row, or
     * wherever isCompany of the family context differs from the row above. For example, a user
     * family (false) followed by a stock family (null context) starts a new section, because null
     * and false compare as different.
     */
    override fun isSectionStart(position: Int): Boolean {
        if (position != 0) {
            if (chosenFamilyName != null)
                return false

            val previous = items[position - 1]
            val family = items[position]
            val startsSection = if (previous == currentFamily && family != currentFamily)
                true
            else
                family.context?.isCompany != previous.context?.isCompany

            if (!startsSection)
                return false
        }

        return true
    }

    override fun showsEmptyView() = false

    override val layoutId get() = R.layout.fragment_font_picker

    lateinit var previewText: String

    fun loadArguments() {
        // Newlines become spaces and the text is trimmed; a missing or blank value falls back to
        // the "untitled" string. For example, "Big\nSale " gives "Big Sale".
        previewText = argPreviewText()?.replace('\n', ' ')?.trim()?.takeIf { it.isNotEmpty() }
            ?: resourceString(R.string.untitled)

        selectedFamilyName = argFontFamily()
        styleName = arguments?.getString("argStyle")
        familyIsUploaded = arguments?.getBoolean("argFamilyIsUploaded") ?: false
        nestedSetup = arguments?.getBoolean("argNestedSetup") ?: false

        // The key is checked first because getInt returns 0 for a missing key, which would pick
        // the first enum constant. When the key is absent, an earlier brandKitContext is left as
        // it was. The ordinal is written by the expand button and by the silent-update bundle.
        if (arguments?.containsKey("argBrandKitContext") == true)
            brandKitContext = BrandKitContext.values()[args().getInt("argBrandKitContext")]

        val btnLanguageVisible = isLanguageEnabled()

        (etSearch?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginEnd = if (!btnLanguageVisible) it.marginStart else 0
        }

        bFontLanguage?.visibility = if (!btnLanguageVisible) View.GONE else View.VISIBLE
    }

    /**
     * The extra shadow view is used only when onCreateView made it visible; otherwise the search
     * frame carries the elevation.
     */
    override fun getElevatedView(): View? =
        if (vShadowFonts?.visibility == View.VISIBLE) vShadowFonts
        else flSearch

    /**
     * The family whose styles are listed. The cache getter sets it only when chosenFamilyName is
     * non-null.
     */
    var nestedFamily: FontFamily? = null
    /**
     * Read once from the "chosen_family" argument in onCreate. Non-null means this instance lists
     * the styles of one family rather than families.
     */
    var chosenFamilyName: String? = null
    var selectedFamilyName: String? = null
    var styleName: String? = null
    /**
     * Brand-kit families come before stock ones in the combined list. So true means lookups take
     * the first name match (the uploaded copy), and false means they take the last match.
     */
    var familyIsUploaded = false
    /**
     * One-shot request to scroll to the current font. It is saved in instance state and cleared
     * only after the delayed scroll runs while attached.
     */
    var scrollToCurrentFont = true
    var nestedSetup = false

    /**
     * Set while applying text from another instance, so the text listener does not post that text
     * back out again.
     */
    var isSettingSearchText = false
    var brandKitContext: BrandKitContext? = null

    override fun hasStickyHeaders() = true

    /**
     * Arguments are read here, before any view exists. The saved scroll flag overrides the default
     * true only on recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        chosenFamilyName = arguments?.getString("chosen_family")
        loadArguments()

        if (savedInstanceState != null)
            scrollToCurrentFont = savedInstanceState.getBoolean("scroll_to_current_font")
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        fontPicker.fontList.set(recyclerView)

        fontPicker.button.language.set(bFontLanguage)
        fontPicker.textField.search.set(etSearch)

        // Outside setup flows, inside a DrawerActivity, the list gets extra bottom padding for the
        // bottom navigation, added to its current padding. In setup flows, the status bar inset
        // goes to the list in nested mode, where search is hidden, or else to the search frame.
        if (brandKitContext != BrandKitContext.SETUP && !nestedSetup) {
            if (lifecycleActivity is DrawerActivity) {
                val paddingBottom = recyclerView.paddingBottom
                recyclerView.setBottomPadding(dimenPx(R.dimen.bottom_navigation_height) + paddingBottom)

                val activity = toolbarActivity()
                if (activity != null && !activity.hasToolbarShadow())
                    vShadowFonts.visibility = View.VISIBLE
            }
        } else {
            (if (chosenFamilyName != null) recyclerView else flSearch).applyStatusBarInsets()
        }

        recyclerView.applyNavigationBarInsets()

        // Dividers are inset 16dp from the start and are at least 1px thick, even where 1dp rounds
        // down to 0px.
        recyclerView.addItemDecoration(ListDividerDecoration(this, insetStart = dpToPxFloat(16f), thickness = max(1, dpToPx(1))))
        recyclerView.addItemDecoration(BottomSpaceDecoration(this, 64))

        // Search exists only in the family list; the nested style list hides it.
        if (chosenFamilyName != null) {
            flSearch.visibility = View.GONE
        } else {
            etSearch.clearFocusAndHideKeyboardOnSearchAction()
            etSearch.onFocusChangeListener = ExpandOnFocusListener
            // Each user edit posts the trimmed text tagged with this instance's hashCode, so other
            // instances can mirror it while this one ignores its own event. refreshFromCache then
            // refilters, because the cache getter reads the field text.
            etSearch.onTextChanged { newText, _, _, _ ->
                if (!isSettingSearchText) {
                    Event("cmdNewSearchString", newText.toString().trim(), hashCode()).post(0L)
                }

                refreshFromCache()
            }

            // loadArguments in onCreate runs before the view exists, when these views are normally
            // null, so the same margin and visibility rules are applied again here.
            if (!isLanguageEnabled()) {
                (etSearch.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.marginEnd = it.marginStart }
                bFontLanguage.visibility = View.GONE
            } else {
                bFontLanguage.setLongClickToast(R.string.language)

                bFontLanguage.setOnClickListener {
                    Fonts.showLanguagePicker(this@FontPicker, etSearch ?: return@setOnClickListener) { !it.hasContext }
                }
            }
        }
    }

    /**
     * True only when the context is not SETUP and not a company context, and either there is no
     * brand-kit context or the user has no company. It decides whether stock families and the
     * language filter take part. For example, USER_ASSETS for a user with a company gives false.
     */
    fun isLanguageEnabled() =
        brandKitContext != BrandKitContext.SETUP && brandKitContext?.isCompany != true && (brandKitContext == null || !hasCompany())

    /**
     * In nested mode the header shows the family name. Otherwise the title is chosen from the
     * first row of the section: "replace missing fonts" for a current FontFamily2, then user
     * assets, then workspace assets, then "stock" inside a brand-kit context, else the current
     * language label or "all fonts".
     */
    override fun getSectionTitle(position: Int): String? =
        chosenFamilyName ?: run {
            val family = items[position]

            when {
                family == currentFamily && family is FontFamily2 -> resourceString(R.string.replace_missing_fonts)
                family.context?.isCompany == false -> resourceString(R.string.my_assets)
                family.context?.isCompany == true -> resourceString(R.string.workspace_assets)
                family.context == null && brandKitContext != null -> resourceString(R.string.stock)
                else -> {
                    val fonts = Fonts

                    if (fonts.language() == "ALL")
                        resourceString(R.string.all_fonts)
                    else
                        formatResourceString(R.string.font_language_s, fonts.languageName(fonts.language()))
                }
            }
        }

    /**
     * One header row is shown in the family list for user contexts, and for company contexts only
     * with the "assets_manage" permission. Nested mode and no context give none.
     */
    override fun getHeaderViewsCount(): Int {
        if (chosenFamilyName == null) {
            val context = brandKitContext
            if (context != null && !context.isCompany)
                return 1
            if (context != null && context.isCompany && hasPermission("assets_manage"))
                return 1
        }

        return 0
    }

    /**
     * Set only when the selected family name cannot be found among the listed families; a family
     * is then built for it. It is cleared at the start of every cache build. Rows equal to it show
     * the warning view, hide the expand button, open an explanation alert when clicked, and end
     * their section.
     */
    var currentFamily: FontFamily? = null

    /**
     * Besides returning the rows, this getter resets currentFamily, sets nestedFamily in nested
     * mode, may insert a built family into the list, and may schedule a scroll. Reading it
     * therefore changes state.
     */
    override val cache: List<FontFamily> get() {
        currentFamily = null
        val chosenName = chosenFamilyName
        val selectedName = selectedFamilyName

        var newCurrentFamily: FontFamily? = null

        val brandKitFonts = brandKitContext?.let { getBrandKitFontFamilies(it) } ?: mutableListOf()
        // Brand-kit families come first and stock families after; the first/last lookups below
        // rely on this order.
        val allFamilies = (brandKitFonts + if (isLanguageEnabled()) Fonts.families() else emptyList()).toMutableList()

        if (chosenName != null) {
            // If "Roboto" exists both in the brand kit and in stock, an uploaded family resolves
            // to the brand-kit copy and a stock one resolves to the later stock copy.
            nestedFamily = if (familyIsUploaded)
                allFamilies.firstOrNull { it.familyName == chosenName }
            else
                allFamilies.lastOrNull { it.familyName == chosenName }
        } else if (selectedName != null) {
            // With a nested family set, the current entry is the row whose style at that index
            // equals styleName.
            val currentStyleFamily = if (nestedFamily != null)
                items.indices
                    .firstOrNull {
                        getFontNameAt(nestedFamily!!, it) == styleName
                    }?.let { items[it] }
            else if (familyIsUploaded)
                // Families not flagged `selected` are preferred; a flagged one with the same name
                // is used only when no other match exists.
                allFamilies.firstOrNull {
                    !it.selected && it.familyName == selectedName
                } ?: allFamilies.firstOrNull {
                    it.familyName == selectedName
                }
            else
                allFamilies.lastOrNull {
                    !it.selected && it.familyName == selectedName
                } ?: allFamilies.lastOrNull {
                    it.familyName == selectedName
                }

            if (currentStyleFamily != null)
                newCurrentFamily = currentStyleFamily
            else if (nestedFamily == null) {
                var family = if (hasCompany())
                    FontFamily.find(selectedName)
                else
                    null

                if (family == null) {
                    logWarning("FONT FAMILY ($selectedName) NOT FOUND, USING FIRST LOCAL FONT")
                    family = Fonts.localFonts().firstOrNull { it.family == selectedName } ?: FontFamily(selectedName)
                    // The stand-in family is shown with a warning until it gets replaced
                    currentFamily = family
                }

                newCurrentFamily = family
                // The built family goes right after the brand-kit families when stock fonts are
                // listed, otherwise at the top. For example, with 3 brand-kit families and stock
                // enabled it lands at index 3.
                allFamilies.add(if (isLanguageEnabled()) brandKitFonts.size else 0, family)
            }
        }

        if (scrollToCurrentFont && newCurrentFamily != null) {
            val currentFont = newCurrentFamily
            // The scroll is deferred by 10 ms so that it runs after this getter has returned. It
            // skips families flagged `selected` and families not found in items, converts the item
            // index to an adapter position so header rows are counted, and leaves 32dp above the
            // row.
            runDelayed(10L) {
                if (isAttached()) {
                    val focusedItemIndex = items.indexOf(currentFont)

                    if (focusedItemIndex > -1 && !currentFont.selected)
                        scrollToPositionWithOffset(toAdapterPosition(focusedItemIndex), dpToPx(32))

                    scrollToCurrentFont = false
                }
            }
        }

        val cache: List<FontFamily>

        if (chosenName != null) {
            // One row per style of the nested family
            cache = (1..nestedFamily!!.styles.size).map { nestedFamily!! }
        } else {
            val language = Fonts.language()

            val query = etSearch?.textString() ?: ""
            // Rows flagged `selected` are always dropped here. A FontFamily2 without a context is
            // also dropped when its subsets lack the current language, unless the language is
            // "ALL". A non-empty query must match the family name through TextMatcher.
            val filtered = allFamilies.filter {
                !it.selected && (it.hasContext || it !is FontFamily2 || language == "ALL" || it.subsets.contains(language)) &&
                        (query.isEmpty() || TextMatcher.matches(it.familyName, query, false))
            }

            // A current family flagged `selected` was removed by the filter, so it is put back as
            // the first row.
            if (newCurrentFamily != null && newCurrentFamily.selected) {
                val withCurrent = filtered.toMutableList()
                withCurrent.add(0, newCurrentFamily)
                cache = withCurrent
            } else {
                cache = filtered
            }
        }

        return cache
    }

    /**
     * View type -2 gets the add-font holder and -1 is left to the base class; every other type is
     * a font row.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<FontFamily> =
        when (viewType) {
            -2 -> AddFontViewHolder(v)
            -1 -> super.createViewHolder(v, viewType)
            else -> ViewHolder(v)
        }

    override fun getItemLayoutId(viewType: Int): Int =
        when (viewType) {
            -2 -> R.layout.item_add_font
            -1 -> super.getItemLayoutId(viewType)
            else -> R.layout.item_font
        }

    /**
     * In nested mode a row is selected when its style name equals styleName. In the family list
     * any row with the selected name counts, so a brand-kit copy and a stock copy of the same name
     * are both marked.
     */
    override fun isItemSelected(position: Int): Boolean {
        val currentNestedFamily = nestedFamily

        return if (currentNestedFamily != null)
            getFontNameAt(currentNestedFamily, position) == styleName
        else
            selectedFamilyName != null && items[position].familyName == selectedFamilyName
    }

    /**
     * In SETUP mode a click only navigates back from the nested list; in the family list it does
     * nothing. Otherwise a family from another context switches the pager page, the current family
     * opens an explanation alert, and any other family is selected straight away.
     */
    override fun onItemClick(v: View, position: Int) {
        if (brandKitContext == BrandKitContext.SETUP) {
            if (nestedFamily != null)
                navigateBack()
        } else {
            val currentNestedFamily = nestedFamily

            if (currentNestedFamily == null) {
                val family = items[position]
                // For the current family, moving to another page happens only in a company context
                // without "assets_manage" permission.
                val goToOtherContext = if (family != currentFamily)
                    isFromOtherContext(family)
                else
                    brandKitContext?.isCompany == true && !hasPermission("assets_manage")

                if (goToOtherContext) {
                    pager?.selectPage(
                        when (family.context?.isCompany) {
                            false -> 0
                            true -> 1
                            null -> 2
                        }
                    )

                    Event("cmdScrollToCurrentFont").post(10L)
                } else if (family != currentFamily) {
                    // The style is the only style if there is just one; otherwise the previous
                    // style if the same family is picked again; otherwise the closest match to
                    // weight 400, upright. For example, re-picking the selected family with
                    // styleName "Bold" keeps "Bold" when it has several styles.
                    selectFont(
                        FontSelection(
                            family,
                            family.styles.keys.singleOrNull()
                                ?: (if (family.familyName == selectedFamilyName) styleName else null)
                                ?: family.findClosestStyle(400, false)
                        ), false
                    )
                } else {
                    alert(
                        "${formatResourceString(if (family is FontFamily2) R.string.s_is_a_google_font_which_is_missing_from_your_assets_tap_on_auto_fix_etc else R.string.the_font_s_is_unknown_please_manually_upload_this_font_to_your_assets, family.familyName)}\n" +
                                resourceString(R.string.if_this_doesnt_help_please_select_an_alternative_font_for_this_text),
                        resourceString(R.string.attention)
                    ) {
                        if (family is FontFamily2) {
                            // Shows the refresh indicator, logs the event and adds the Google font
                            // to the given brand kit without overwriting. On success it selects
                            // the family with a silent update. The indicator is finished whether
                            // or not a font came back.
                            fun autoFix(context: BrandKitContext) {
                                startRefreshing()
                                Analytics.logEvent(
                                    "Add Google font",
                                    mapOf("family" to family.familyName, "from_auto_fix" to true.toString())
                                )

                                val activity = lifecycleActivity
                                if (activity != null) {
                                    Fonts.addGoogleFontToBrandKit(
                                        activity, context, family.familyName,
                                        family.files.map { (key, value) -> key to value }, overwrite = false
                                    ) { font ->
                                        if (font != null) {
                                            this@FontPicker.toast(R.string.done)
                                            selectFont(
                                                FontSelection(
                                                    family,
                                                    family.styles.keys.singleOrNull()
                                                        ?: (if (family.familyName == selectedFamilyName) styleName else null)
                                                        ?: family.findClosestStyle(400, false)
                                                ), true
                                            )
                                        }

                                        finishRefresh()
                                    }
                                }
                            }

                            positiveButton(R.string.auto_fix) {
                                // The default target is the editor's user assets when an editor
                                // exists, else the plain user assets.
                                val defaultContext = if (editor != null)
                                    BrandKitContext.EDITOR_USER_ASSETS
                                else
                                    BrandKitContext.USER_ASSETS

                                // Company users with manage permission and no fixed context pick a
                                // context first; everyone else uses the picker's context or the
                                // default.
                                if (brandKitContext == null && hasCompany() && hasPermission("assets_manage")) {
                                    lifecycleActivity?.let { activity ->
                                        chooseBrandKitContext(activity, false, defaultContext) { context -> autoFix(context) }
                                    }
                                } else {
                                    autoFix(brandKitContext ?: defaultContext)
                                }
                            }
                            negativeButton(android.R.string.cancel) { }
                        } else {
                            positiveButton(android.R.string.ok) { }
                        }
                    }.showSafely()
                }
            } else {
                logDebug("selecting in family")

                // A position past the last style gives null, which shows a connection-or-error
                // toast instead of selecting.
                val sn = getFontNameAt(currentNestedFamily, position)

                if (sn != null)
                    selectFont(FontSelection(currentNestedFamily, sn), false)
                else
                    showError(lifecycleActivity)
            }
        }
    }

    /**
     * Font row holder. In nested mode it shows one style of nestedFamily; otherwise it shows a
     * family with its style count and a preview in the chosen style.
     */
    inner class ViewHolder(v: View) : RecyclerFragment<FontFamily>.ItemViewHolder(v, true) {
        val bExpand = itemView.findViewById<View>(R.id.bExpand).apply {

            // The expand button opens a nested instance of this screen for the row's family. For
            // the current family, or one from another context, it acts like a row click instead.
            onClick(this) { position ->
                val family = items[position]
                val fromOtherContext = isFromOtherContext(family)

                if (family != currentFamily && !fromOtherContext) {
                    val bk = brandKitContext
                    val fragment = screen.create()
                    // argStyle carries styleName only when this row is the selected one; otherwise
                    // it is an empty string. The brand-kit context is added afterwards as an
                    // ordinal so the new instance can rebuild it in loadArguments.
                    fragment.withArgs(
                        "chosen_family" to family.familyName,
                        "argFamilyIsUploaded" to family.hasContext,
                        "argStyle" to styleName.takeIf { styleName != null && isItemSelected(position) }.orEmpty(),
                        "argNestedSetup" to nestedSetup
                    )
                    fragment.setArgFontFamily(selectedFamilyName)
                    fragment.setArgPreviewText(previewText)

                    if (bk != null)
                        fragment.args().putInt("argBrandKitContext", bk.ordinal)

                    // Inside a pager the nested list opens as a child screen, and library contexts
                    // also post an event to lock nested scrolling. Outside a pager the activity
                    // shows it in the main container.
                    if (pager != null) {
                        this@FontPicker.showChildScreen(fragment, R.id.childContainer, Transition.RIGHT, true)

                        if (bk != null && bk.isLibrary)
                            Event("cmdToggleNestedScrollingLock", flag = true).post(0L)
                    } else
                        toolbarActivity()?.showScreen(fragment, R.id.container, Transition.RIGHT, true)
                } else {
                    onItemClick(itemView, position)
                }
            }
        }

        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val tvFontFamily: TextView = itemView.findViewById(R.id.tvFontFamily)
        val tvStylesCount: TextView = itemView.findViewById(R.id.tvStylesCount)
        val ivBrandKit = itemView.findViewById<View>(R.id.ivWarning)
        val progressBar = itemView.findViewById<View>(R.id.progressBar)

        override fun bind(position: Int, item: FontFamily) {
            val family = item

            // The style chosen here drives both the test keys and the preview typeface.
            val style = nestedFamily.let { nestedFamily ->
                if (nestedFamily != null) {
                    bExpand.visibility = View.GONE
                    val sn = getFontNameAt(nestedFamily, position)
                    tvFontFamily.text = sn?.formatStyleName()
                    sn
                } else {
                    // Families flagged `selected` show a count of 0 and never get the expand
                    // button; it also needs more than one style.
                    val stylesCount = if (family.selected) 0 else family.styles.size
                    bExpand.visibility =
                        if (stylesCount > 1 && family != currentFamily && !isFromOtherContext(family)) View.VISIBLE else View.GONE
                    tvStylesCount.text = formatNumber(stylesCount)
                    tvFontFamily.text = when {
                        family.selected -> resourceString(R.string.pdf_font)
                        // The current family appends the style unless it normalizes to "Regular",
                        // e.g. "Lato" with "Bold" shows "Lato Bold".
                        family == currentFamily ->
                            styleName?.takeIf { it.normalizeStyle() != "Regular" }?.let {
                                "${family.familyName} ${styleName?.normalizeStyle().orEmpty()}"
                            } ?: family.familyName
                        else -> family.familyName
                    }

                    // The selected family previews the style closest to the selected weight and
                    // italics; other families preview the closest to 400, upright. A selected
                    // family with no styleName gets no style, so no typeface is loaded.
                    if (family.familyName == selectedFamilyName)
                        styleName?.let {
                            val styleContent = it.normalizeStyle()
                            family.findClosestStyle(styleContent.styleWeight(), styleContent.isItalicStyle())
                        }
                    else
                        family.findClosestStyle(400, false)
                }
            }

            if (!family.selected && style != null) {
                // Test keys take the style name with dots replaced by underscores and differ for
                // brand-kit (context) families.
                val expandTestKey = if (family.hasContext) fontPicker.button.expandBrandKit else fontPicker.button.expand

                (if (family.hasContext)
                    fontPicker.button.useBrandKit
                else
                    fontPicker.button.use)
                    .set(itemView, style.replace('.', '_'))

                expandTestKey.set(this.bExpand, style.replace('.', '_'))
            } else {
                itemView.resetTestKey()

                fontPicker.cell.button.expand.set(this.bExpand)
            }

            tvLabel.text = previewText
            logDebug("ttf: ${family.styles[style]}")
            // The typeface is cleared first so a recycled row does not keep the previous font
            // while the new one loads.
            tvLabel.typeface = null
            if (style != null) {
                progressBar.visibility = View.VISIBLE
                Fonts.loadTypeface(lifecycleActivity ?: return, family, style) { tf ->
                    if (boundPosition == position) {
                        progressBar.visibility = View.INVISIBLE
                        tvLabel.typeface = tf
                    }
                }
            } else {
                progressBar.visibility = View.INVISIBLE
            }

            // The view with id ivWarning is shown only on the current family row.
            ivBrandKit.visibility = if (family == currentFamily) View.VISIBLE else View.GONE
        }
    }

    /**
     * Opens the font sources dialog, passing the brand-kit context ordinal, or 0 when there is no
     * context.
     */
    inner class AddFontViewHolder(v: View) : RecyclerFragment<FontFamily>.StaticViewHolder(v) {
        init {
            fontPicker.button.addNew.set(itemView)

            itemView.setOnClickListener {
                toolbarActivity()?.let { a ->
                    val fragment = DialogScreen.FONT_SOURCES.create()
                    fragment.withArgs("argBrandKitContext" to (brandKitContext?.ordinal ?: 0))
                    a.showDialogScreen(fragment)
                }
            }
        }
    }

    /**
     * A single shared listener. Focusing the search field in any instance posts an event to expand
     * the pull-out picker.
     */
    object ExpandOnFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, focused: Boolean) {
            if (focused)
                Event("cmdExpandPullOutPicker").post(0L)
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdSilentUpdate" -> {
                // The event bundle is merged into the arguments, and then fields are reread, rows
                // rebuilt and a network refresh started, in that order.
                args().putAll(event.data as Bundle)

                loadArguments()
                refreshFromCache()
                refresh()
            }
            "cmdScrollToCurrentFont" -> {
                scrollToCurrentFont = true
                refreshFromCache()
            }
            "cmdNewSearchString" -> {
                // Events from this instance carry its own hashCode and are ignored; text from
                // others is applied with the guard set, so it is not posted again.
                if (event.number != hashCode()) {
                    isSettingSearchText = true
                    etSearch?.setText(event.text)
                    isSettingSearchText = false
                }
            }
            "cmdFontLanguageSelected" -> {
                etSearch?.setText(null)
                refreshFromCache()
            }
            "cmdFontSelected" -> {
                val data = event.data

                // Only the family list reacts to a FontSelection. The fields and arguments are
                // updated so that rebuilds and recreation keep the new selection.
                if (data is FontSelection && nestedFamily == null) {
                    val previouslySelectedFontFamilyName = selectedFamilyName
                    val familyName = data.family.familyName

                    selectedFamilyName = familyName
                    styleName = data.style
                    setArgFontFamily(familyName)
                    arguments?.putString("argStyle", styleName)
                    arguments?.putBoolean("argFamilyIsUploaded", data.family.hasContext)

                    // A family from another context triggers a rebuild and scroll. With no current
                    // or other-context rows, only the rows of the old and new names are rebound. A
                    // family missing from the list also triggers a rebuild and scroll. Otherwise
                    // the list is relaid out.
                    if (isFromOtherContext(data.family)) {
                        scrollToCurrentFont = true
                        refreshFromCache()
                    } else if (findItem { it == currentFamily || isFromOtherContext(it) } == null) {
                        for (family in items.asSequence().filter {
                            it.familyName == previouslySelectedFontFamilyName || it.familyName == selectedFamilyName
                        })
                            updateItem(family)

                        if (isViewCreated())
                            recyclerView.requestLayout()
                    } else if (!items.contains(data.family)) {
                        scrollToCurrentFont = true
                        refreshFromCache()
                    } else if (isViewCreated()) {
                        recyclerView.requestLayout()
                    }
                } else if (data is FontFamily2 && isAttached() && isVisibleToUser) {
                    // A FontFamily2 sent while this picker is visible is added to the brand kit
                    // from its first file and first variant.
                    addFontToBrandKit(data.files.values.first(), data.familyName, data.variants.firstOrNull(), false)
                }
            }
            "cmdFileUploadProgress" -> {
                flProgress?.visibility = View.VISIBLE
                val uploadStatus = event.data as? PdfImportStatus
                // Without a status, progress shows 0 and the bar is determinate.
                progressBarUpload?.progress = uploadStatus?.progress ?: 0
                progressBarUpload?.isIndeterminate = uploadStatus != null && uploadStatus.isIndeterminate
            }
            "cmdFileUploaded" -> {
                flProgress?.visibility = View.GONE
                if (isAttached() && isVisibleToUser) {

                    // The file name gives the family and variant; the event text is passed as the
                    // file URL.
                    val (family, variant) = parseFontFileName(event.name!!)
                    addFontToBrandKit(event.text!!, family, variant, true)
                }
            }
            "cmdFileUploadFail" -> {
                flProgress?.visibility = View.GONE
            }
            "cmdNotifyProUnlocked" -> {
                notifyDataSetChanged()
            }
            "cmdBrandKitItemsUpdated" -> if ((event.flag == true || view?.isShown != true) && chosenFamilyName == null && event.data == BrandKitAssetType.FONT)
                refreshFromCache()
        }
    }

    /**
     * Adds a font file to the picker's brand kit and shows progress meanwhile; without a brand-kit
     * context it does nothing. If that context's fonts are not loaded yet, they are loaded first.
     * Every callback path hides the progress again, and rows are rebuilt only in the family list.
     */
    fun addFontToBrandKit(url: String, family: String, variant: String?, ignoreVariant: Boolean) {
        val context = brandKitContext

        if (context != null) {
            fun proceedWithAddingFont() {
                val activity = lifecycleActivity
                if (activity != null) {
                    Fonts.addFontToBrandKit(activity, context, url, family, variant, ignoreVariant) { font ->
                        if (font != null && chosenFamilyName == null)
                            refreshFromCache()
                        flProgress?.visibility = View.GONE
                    }
                }
            }

            flProgress?.visibility = View.VISIBLE
            progressBarUpload?.isIndeterminate = true

            if (getBrandKitFonts(context) != null) {
                proceedWithAddingFont()
            } else {
                context.loadAssets(BrandKitAssetType.FONT, lifecycleActivity, onFail = { message ->
                    flProgress?.visibility = View.GONE
                    toolbarActivity()?.showSnackbar(message, -2, resolveColor(R.color.error), resourceString(android.R.string.ok))
                }) { loaded ->
                    if (loaded)
                        proceedWithAddingFont()
                    else
                        flProgress?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Brand-kit contexts reload their fonts, with stock fonts only when the language filter is on,
     * and rebuild only when the result did not come from cache. Without a context the stock fonts
     * are updated, with a rebuild only when something changed. The refresh indicator is finished
     * in both paths.
     */
    override fun refreshFromNetwork() {
        val context = brandKitContext

        if (context != null) {
            context.loadFonts(this, refresh = true, includeStock = isLanguageEnabled()) { cached ->
                if (!cached)
                    refreshFromCache()
                finishRefresh()
            }
        } else {
            Fonts.updateFonts(lifecycleActivity) { updated ->
                if (updated)
                    refreshFromCache()
                finishRefresh()
            }
        }
    }

    /**
     * First leaves the picker: a nested library list navigates back, and outside library and setup
     * flows the back stack is popped while attached. It then posts the selection with a context,
     * falling back to editor company or user assets, or the default context.
     */
    fun selectFont(selection: FontSelection, silentUpdate: Boolean) {
        if (brandKitContext?.isLibrary == true && nestedFamily != null)
            navigateBack()
        else if (brandKitContext?.isLibrary != true && brandKitContext != BrandKitContext.SETUP && !nestedSetup && isAttached())
            parentFragmentManager.popBackStackSafely()

        val context = brandKitContext ?: if (editor != null) {
            if (useCompanyAssets()) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS
        } else {
            BrandKitContext.defaultContext()
        }

        // The event text holds the family name only for silent updates and is empty otherwise; the
        // flag carries nestedSetup.
        Event(
            "cmdFontSelected", if (silentUpdate) selection.family.familyName else "",
            data = selection, data3 = context, flag = nestedSetup
        ).post(0L)
    }

    /**
     * Always false for users without a company. Otherwise the isCompany values are compared with
     * null kept distinct, so a stock family (null) in a user context (false) counts as
     * other-context.
     */
    fun isFromOtherContext(family: FontFamily): Boolean =
        hasCompany() && family.context?.isCompany != brandKitContext?.isCompany

    /**
     * With stock fonts listed a refresh is always needed. Otherwise it is needed only for a
     * signed-in user whose brand-kit fonts have not loaded yet.
     */
    override fun needsRefresh(): Boolean {
        if (!isLanguageEnabled()) {
            if (isSignedIn()) {
                val context = brandKitContext
                if (context != null && getBrandKitFonts(context) == null)
                    return true
            }

            return false
        }

        return true
    }

    /**
     * Style names are sorted so a position maps to the same style on every call. For example,
     * {Regular, Bold, Italic} gives "Italic" at position 1. If sorting throws, the error is logged
     * and the unsorted order is used; positions out of range give null.
     */
    fun getFontNameAt(family: FontFamily, position: Int): String? {
        val names = family.styles.keys.toMutableList()

        try {
            names.sort()
        } catch (e: Throwable) {
            logThrowable(6, e)
        }

        return names.getOrNull(position)
    }

    override fun canRefresh(): Boolean = true

    override fun onPause() {
        // Font resources are released only when this picker is not inside a pager.
        if (pager == null)
            Fonts.release(requireActivity())

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Restored in onCreate, so a pending scroll survives recreation.
        outState.putBoolean("scroll_to_current_font", scrollToCurrentFont)
    }
}
