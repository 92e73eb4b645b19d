/*
 * Shows the Google font families in a searchable list, narrowed to the chosen font language, and
 * lets the user add each family to the current brand kit or remove it with a switch.
 * refreshFromNetwork loads the brand kit assets, then works out each family's checked state for
 * this brand kit context off the main thread, caches it, and reapplies the current search. bind
 * sets the switch under the isBinding flag so that setting it in code does not start an add or
 * delete, and the listener uses the same flag when it puts the switch back after a failure.
 * Expanded rows are kept in expandedFonts so they stay open after rebinding, and typeface loads
 * check the holder position so late results are dropped.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import resources.dp
import resources.color as getColorRes
import resources.getString as getStr
import resources.getString as getStrFormat
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.getFonts
import com.dorderio.app.model.setFonts
import com.dorderio.app.model.setFontFamilies
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hasAnyPaidFeature
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.textString
import com.dorderio.core.util.inflateView as inflateViewWithDefaults
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.flyers.R
import com.dorderio.app.utilities.isOnline
import kotlinx.android.synthetic.main.activity_google_fonts.*
import org.jetbrains.anko.uiThread
import resources.getString as formatString
import com.dorderio.app.model.FontFamily2
import analytics.Analytics
import y1.BroadcastHelper

class GoogleFontsActivity : RecyclerActivity<FontFamily2>() {
    override val layoutResId = R.layout.activity_google_fonts
    
    override fun getMenuResId() = R.menu.language
    
    /**
     * Paging stays on while the font list is empty, while any family has no cached checked state
     * for the current context, or while a logged-in user's brand kit fonts are not loaded yet;
     * refreshFromNetwork asks for a loading indicator only when this is false.
     */
    override val isPagingEnabled: Boolean
        get() = Fonts.googleFonts.isEmpty() || Fonts.googleFonts.any { it.checkedState(brandKitContext).let { checkedState -> checkedState == null } } || (isLoggedIn && brandKitContext.getFonts() == null)

    override val initialItems get() =
        Fonts.googleFonts
            .run {
                val subset = Fonts.fontLanguage

                // "ALL" means no language filter; any other value keeps only the families whose
                // subsetNames contain it.
                if (subset != "ALL")
                    filter {
                        it.subsetNames.contains(subset)
                    }
                else
                    this
            }

    override fun getItemLayoutRes(position: Int) = R.layout.item_google_font_family

    override fun createViewHolder(view: View, holderLayoutRes: Int) = ViewHolder(view)

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        (recyclerView.findViewHolderForAdapterPosition((if (hasHeader()) 1 else 0) + position) as? ViewHolder)
            ?.setExpanded(item, item !in expandedFonts)
    }

    /**
     * @property isBinding When set by [bind], do not trigger call the typical onCheckedChangeListener
     * logic. When set by an [android.widget.CompoundButton.OnCheckedChangeListener], reset this to
     * false.
     */
    inner class ViewHolder(view: View) : BaseRecyclerViewHolder(view) {
        /**
         * The flag is cleared by the next listener call, so each code change to the switch skips
         * the add or delete logic exactly once.
         */
        var isBinding = false
        val progressBar: View = view.findViewById(R.id.progressBar)
        val fontNameView: TextView = view.findViewById(R.id.tvFontFamily)
        val stylesContainer: ViewGroup = view.findViewById(R.id.llStyles)
        val enabledSwitch = view.findViewById<CompoundButton>(R.id.sEnabled).apply {
            setOnCheckedChangeListener { sEnabled, isChecked ->
                if (isBinding) {
                    isBinding = false
                    return@setOnCheckedChangeListener
                }

                if (!isReady) return@setOnCheckedChangeListener

                // Users with no paid feature cannot add fonts: the switch is put back to off under
                // the guard, and the upgrade flow opens.
                if (isChecked && !hasAnyPaidFeature) {
                    isBinding = true
                    sEnabled.isChecked = false
                    upgradeToDefault("Add Google font")
                    return@setOnCheckedChangeListener
                }

                // If the holder no longer has a valid position, the change is dropped and no
                // request is made.
                val font = items[validPosition ?: return@setOnCheckedChangeListener]

                if (isChecked) {
                    startLoading()

                    Analytics.logEvent(
                        "Add Google font",
                        BroadcastHelper.bundleOf("family" to font.family)
                    )

                    // Every style of the family is sent with overwrite off. A non-null result
                    // means success; a null result puts the switch back to off.
                    Fonts.addFontToBrandKit(
                        this@GoogleFontsActivity,
                        brandKitContext,
                        font.family,
                        font.styles.entries.map { (key, value) -> Pair(key, value) },
                        overwrite = false
                    ) {
                        if (it != null)
                            showContextToastRes(R.string.done)
                        else {
                            isBinding = true
                            sEnabled.isChecked = false
                        }

                        stopLoading()
                    }
                } else {
                    // Removing needs the brand kit font list to be loaded, and the family is
                    // matched by name to find the entry to delete.
                    val fonts = brandKitContext.getFonts() ?: return@setOnCheckedChangeListener
                    val brandKitFont = fonts.firstOrNull { it.family == font.family }

                    // If the family is missing from the brand kit, there is nothing to delete, so
                    // the switch goes back on and an error snackbar explains why.
                    if (brandKitFont == null) {
                        isBinding = true
                        sEnabled.isChecked = true
                        showSnackbarRes(
                            R.string.could_not_access_your_brand_kit,
                            -2,
                            getColorRes(R.color.error),
                            android.R.string.ok
                        )
                        return@setOnCheckedChangeListener
                    }

                    startLoading()

                    Analytics.logEvent(
                        "Remove Google font",
                        BroadcastHelper.bundleOf("family" to brandKitFont.family)
                    )

                    // Deletes the brand kit font by id at the font endpoint, which depends on
                    // whether the context is shared; the company flag comes from the context too.
                    FirestarterK(
                        this@GoogleFontsActivity,
                        "${BrandKitAssetType.FONT.getEndpoint(brandKitContext.isShared)}/${brandKitFont.id}",
                        company = brandKitContext.isCompany,
                        method = MethodType.DELETE
                    ) {
                        // Only a 204 counts as success. The cached state, the local list and the
                        // stored brand kit fonts are all updated, and an event is posted so other
                        // brand kit views refresh.
                        if (it.code == 204) {
                            font.setCheckedState(brandKitContext, false)
                            fonts -= brandKitFont
                            brandKitContext.setFonts(brandKitContext.setFontFamilies(fonts))
                            Event(
                                "cmdBrandKitItemsUpdated",
                                BrandKitAssetType.FONT
                            ).post(0L)

                            showContextToastRes(R.string.done)
                        } else {
                            isBinding = true
                            sEnabled.isChecked = true
                            // On any other response the switch goes back on, and the message says
                            // to try again later when online or to check the connection when
                            // offline.
                            showSnackbar(
                                formatString(
                                    if (isOnline)
                                        R.string.please_try_again_soon
                                    else
                                        R.string.please_check_your_connection,
                                    StringBuilder("${getStr(R.string.could_not_access_your_brand_kit)}\n")
                                ),
                                -2,
                                getColorRes(R.color.error),
                                getStr(android.R.string.ok)
                            )
                        }

                        stopLoading()
                    }
                }
            }
        }

        /**
         * Records the expansion first, so that rebinding restores it even when the views are not
         * built, for example when no position is valid.
         */
        fun setExpanded(font: FontFamily2, expanded: Boolean) {
            if (expanded)
                expandedFonts += font
            else
                expandedFonts -= font

            stylesContainer.removeAllViews()

            if (expanded) {
                val position = validPosition ?: return
                val activeFont = items[position]

                // Only variants that findVariant resolves get a style row; the rest are skipped.
                for (variant in activeFont.variants.mapNotNull {
                    activeFont.findVariant(it, false)
                }) {
                    val llStyle = inflateViewWithDefaults(stylesContainer, R.layout.font_style)

                    val progressBar: View = llStyle.findViewById(R.id.progressBar)
                    val tvFontFamily: TextView = llStyle.findViewById(R.id.tvFontFamily)

                    tvFontFamily.text = variant.family
                    llStyle.findViewById<TextView>(R.id.tvStyle).text = variant.label

                    Fonts.loadTypeface(this@GoogleFontsActivity, variant) {
                        // The holder may have been recycled for another row before the typeface
                        // arrives, so a result for a stale position is ignored.
                        if (currentPosition != position)
                            return@loadTypeface

                        progressBar.visibility = View.INVISIBLE
                        tvFontFamily.typeface = it
                    }

                    stylesContainer.addView(llStyle)
                }
            }
        }

        override fun bind(position: Int, item: FontFamily2) {
            googleFontPicker.button.expand.set(itemView, item.label)
            googleFontPicker.button.use.set(enabledSwitch, item.label)

            isBinding = true
            // The cached state wins. Without it, a family counts as checked only when the brand
            // kit has a source for every variant; for example, variants {regular, bold} against
            // sources {regular} leave {bold}, so the switch is off. No brand kit entry also means
            // off.
            enabledSwitch.isChecked = item.checkedState(brandKitContext) ?: brandKitContext.getFonts()?.find { it.family == item.family }?.let {
                (item.variants - it.sources.map { it.variant }).isEmpty()
            } ?: false
            isBinding = false

            fontNameView.text = item.label

            with (fontNameView) {
                // Clears any typeface left from a recycled row while the new one loads.
                typeface = null
            }
            progressBar.visibility = View.VISIBLE
            Fonts.loadTypeface(this@GoogleFontsActivity, item) {
                if (currentPosition != position)
                    return@loadTypeface

                progressBar.visibility = View.INVISIBLE
                fontNameView.typeface = it
            }

            // Reopens the style list if this family was expanded before the row was recycled.
            setExpanded(item, item in expandedFonts)
        }
    }

    /**
     * Keyed by family equality, so expansion follows the item, not the recycled view.
     */
    private val expandedFonts = mutableSetOf<FontFamily2>()

    /**
     * Decides which brand kit is read and changed; onCreate may replace it from the intent.
     */
    var brandKitContext: BrandKitContext = BrandKitContext.defaultContext()

    override fun refreshFromNetwork() {
        brandKitContext.loadAssets(
            activity = this,
            startLoading = !isPagingEnabled
        ) {
            if (it) {
                // Captures the context so the background loop and the cache all use the same
                // context.
                val currentContext = brandKitContext
                // Only families with no cached state for this context are computed again.
                val list = Fonts.googleFonts.filter { f1 -> f1.checkedState(currentContext).let { it == null } }
                if (list.isNotEmpty()) {
                    // The cache is filled off the main thread, and the list is refreshed on the UI
                    // thread with the saved search query.
                    runAsync {
                        for (f in list) {
                            // Stores true or false when the family is in the brand kit, and false
                            // when it is not.
                            f.setCheckedState(currentContext, currentContext.getFonts()?.find { it.family == f.family }?.let { font ->
                                font.sources.map { it.variant }.containsAll(f.variants)
                            } ?: false)
                        }

                        uiThread {
                            it.stopLoading()
                            it.applySearch()
                        }
                    }
                } else {
                    stopLoading()
                    applySearch()
                }
            } else {
                // If the load fails, loading just stops and the list keeps its current items.
                stopLoading()
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        initRecycler(savedInstanceState)
        setupViews()

        googleFontPicker.textField.search.set(etSearch)

        val padding = dp(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Each edit filters the list again with the new text.
        etSearch.addTextChangeListener { s, _, _, _ ->
            applySearch(s.toString())
        }

        etSearch.clearFocusOnImeAction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("argBrandKitContext"))
            // The extra holds an index into BrandKitContext.values().
            brandKitContext = BrandKitContext.values()[intent.getIntExtra("argBrandKitContext", -1)]

        setTitle(R.string.google_fonts)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        val subset = Fonts.fontLanguage
        menu?.findItem(R.id.language)?.apply {
            // The menu title always names the current language; the subtitle below is hidden when
            // the language is "ALL".
            title = getStrFormat(R.string.font_language_s, Fonts.getSubsetLabel(subset))
            googleFontPicker.button.language.set(this)
        }
        setMarqueeSubtitle(if (subset == "ALL") null else Fonts.getSubsetLabel(subset))

        return result
    }

    /**
     * A new language empties the search box and reloads, and initialItems picks up the new
     * Fonts.fontLanguage.
     */
    fun onEventMainThread(event: Event) {
        if (event.key == "cmdFontLanguageSelected") {
            etSearch?.text = null
            loadItems()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.language) {
            Fonts.showLanguagePicker(this, etSearch, null)

            true
        } else {
            super.onOptionsItemSelected(item)
        }

    override fun onPause() {
        // Stops the font request thread when the screen is paused.
        Fonts.quitRequestThread(this)

        super.onPause()
    }

    /**
     * With an empty query, the full language-filtered list is loaded; otherwise labels are matched
     * ignoring case, so "rob" matches "Roboto".
     */
    private fun applySearch(query: String = etSearch.textString) {
        if (query.isEmpty()) {
            loadItems()
        } else {
            setItems(
                initialItems.filter {
                    it.label.contains(query, ignoreCase = true)
                }
            )
        }
    }
}
