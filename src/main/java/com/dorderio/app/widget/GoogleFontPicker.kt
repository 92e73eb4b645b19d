/*
 * Shows Google font families in a sheet dialog, filtered by the chosen font language and by the
 * search text. Tapping a family with more than one variant swaps the list to that family's
 * variants; tapping any other row sends a cmdFontSelected event or asks the user to upgrade. The
 * base class loads rows through cache, doInitialRefreshFromNetwork and refreshFromNetwork. A
 * non-empty search first flattens every family and its variants into Fonts.fonts on a background
 * thread, then filterFonts narrows that list. fontList and expandedFamily record whether the
 * variants view is showing, and updateFontList reads both to switch the header and to restore the
 * scroll position.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hasAnyPaidFeature
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction as clearFocusOnImeActionWithDefaults
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import resources.dp
import extensions.args
import kotlinx.android.synthetic.main.dialog_google_font_picker.*
import logging.log
import org.jetbrains.anko.uiThread
import com.dorderio.app.model.FontFamily2 as FontFamily
import extensions.lifecycleActivity

class GoogleFontPicker : RecyclerDialogFragment<FontFamily>() {

    override val type = DialogScreenFragment.Type.SHEET

    override val title = "Google Font Picker"

    /**
     * Replaced in onCreate when the arguments carry an argBrandKitContext ordinal. A company
     * context lets a font be selected without any paid feature.
     */
    var brandKitContext = BrandKitContext.defaultContext()

    /** Variants of the currently expanded family, empty while browsing families. */
    val fontList = ArrayList<FontFamily>()

    /**
     * Holds the family whose variants are shown. It stays set until updateFontList shows a
     * non-variant list again, scrolls back to this family and clears it.
     */
    var expandedFamily: FontFamily? = null

    override val layoutResId get() = R.layout.dialog_google_font_picker

    override fun getItemLayoutResId(viewType: Int) = R.layout.item_google_font

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    /**
     * Recomputed on every read. A fontLanguage of "ALL" turns off the language filter; any other
     * value keeps only families whose languages contain it.
     */
    override val cache: List<FontFamily>
        get() {
            val allFonts = Fonts.googleFonts
            val language = Fonts.fontLanguage
            val currentFonts: List<FontFamily> =
                if (language != "ALL") allFonts.filter { language in it.languages } else allFonts

            return currentFonts
        }

    /**
     * A network load is needed only while no Google families have been fetched yet.
     */
    override val doInitialRefreshFromNetwork: Boolean
        get() = Fonts.googleFonts.isEmpty()

    /**
     * fontList must be filled before updateFontList runs, because its emptiness decides whether
     * the family header or the search bar is shown. Variants for which forVariant returns null are
     * left out of the list.
     */
    override fun onItemClick(v: View, position: Int) {
        val family = listItems[position]

        if (family.variants.size > 1) {
            expandedFamily = family

            fontList += family.variants.mapNotNull { variantName ->
                family.forVariant(variantName, false)
            }

            tvFontFamily.text = family.name

            updateFontList(fontList)
        } else {
            // Reached for rows with zero or one variant. Selection needs a company brand kit or
            // some paid feature; otherwise the activity shows the upgrade flow.
            if (brandKitContext.isCompany || hasAnyPaidFeature()) {
                Event("cmdFontSelected", family).send(0L)
                dismiss()
            } else {
                lifecycleActivity.upgradeToDefault("Add Google font")
            }
        }
    }

    /**
     * If families are already loaded, only the spinner is stopped. After a successful fetch,
     * search() reruns with the current field text, so a query typed during the load is still
     * applied.
     */
    override fun refreshFromNetwork() {
        if (Fonts.googleFonts.isNotEmpty()) {
            stopRefreshing()
        } else {
            Fonts.fetchGoogle(lifecycleActivity) { success ->
                if (success)
                    search()
                else
                    stopRefreshing()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("argBrandKitContext")) {
                // The argument holds the enum ordinal, which is turned back into a BrandKitContext
                // through values().
                val ordinal = args.getInt("argBrandKitContext")
                brandKitContext = BrandKitContext.values()[ordinal]
            }
        }
    }

    /**
     * An empty query goes back to the language-filtered family list. A non-empty query does
     * nothing until isReady(). Otherwise it leaves the variants view by clearing fontList, then
     * builds Fonts.fonts once and filters it.
     */
    fun search(query: String = etSearch.textString) {
        when {
            query.isEmpty() -> refreshAdapter()
            isReady() -> {
                val error = try {
                    fontList.clear()

                    if (Fonts.fonts.isEmpty()) {
                        startRefreshing()

                        // Expand every family into its variants off the main thread, then filter
                        runAsync {
                            val loadError = try {
                                // Each family is added first, followed by its variants when it has
                                // more than one. A family with three loadable variants therefore
                                // adds four entries.
                                for (person in Fonts.googleFonts) {
                                    Fonts.fonts += person

                                    if (person.variants.size > 1) {
                                        person.variants.forEach { name ->
                                            val font = person.forVariant(name, true)

                                            if (font != null)
                                                Fonts.fonts += font
                                        }
                                    }
                                }

                                // Filters on the text in the field when loading finishes, not on
                                // the query that started it, so typing during the load is
                                // respected. An empty field leaves the list as it is.
                                uiThread {
                                    val text = it.etSearch.textString
                                    if (text.isNotEmpty())
                                        it.filterFonts(text)
                                }
                                null
                            } catch (t: Throwable) {
                                log(6, t)
                                t
                            }

                            // A partly built Fonts.fonts is cleared, so the next search rebuilds
                            // it from scratch instead of treating it as complete.
                            if (loadError != null) {
                                uiThread {
                                    try {
                                        Fonts.fonts.clear()
                                    } catch (t: Throwable) {
                                        log(6, t)
                                    }
                                    it.stopRefreshing()
                                    it.lifecycleActivity.showRequestProcessingError()
                                }
                            }
                        }
                    } else {
                        filterFonts(query)
                    }
                    null
                } catch (t: Throwable) {
                    log(6, t)
                    t
                }

                // Same recovery as the background path, for failures thrown while starting the
                // load or while filtering.
                if (error != null) {
                    try {
                        Fonts.fonts.clear()
                    } catch (t: Throwable) {
                        log(6, t)
                    }
                    stopRefreshing()
                    lifecycleActivity.showRequestProcessingError()
                }
            }
        }
    }

    /**
     * Matches the language like cache does, plus a case-insensitive substring of the name. For
     * example, "rob" keeps "Roboto" and its variant entries when the language allows them.
     */
    fun filterFonts(query: String) {
        val all = Fonts.fonts
        val language = Fonts.fontLanguage
        val currentFonts = ArrayList<FontFamily>()

        for (f in all)
            if ((language == "ALL" || language in f.languages) && f.name.contains(query, true))
                currentFonts += f

        updateFontList(currentFonts)
    }

    override fun updateFontList(newItems: Collection<FontFamily>?) {
        // A non-empty fontList means the variants view, which shows the family title and back
        // button instead of the search bar.
        if (fontList.isEmpty()) {
            rlSearch.visibility = View.VISIBLE
            rlFontFamily.visibility = View.GONE
        } else {
            rlSearch.visibility = View.GONE
            rlFontFamily.visibility = View.VISIBLE
        }
        super.updateFontList(newItems)

        if (newItems != null) {
            stopRefreshing()

            // Returning from the variants list: scroll back to the family that was expanded
            if (expandedFamily != null && fontList.isEmpty()) {
                val offset = 32.dp

                scrollToPosition(toAdapterPosition(newItems.indexOf(expandedFamily)), offset)

                expandedFamily = null
            }

            onItemsChanged()
        }
    }

    /**
     * A language change empties the search text and reloads the families through cache, which
     * applies the new language.
     */
    fun onEventMainThread(event: Event) {
        when(event.command) {
           "cmdFontLanguageSelected" -> {
               etSearch?.setText(null)

               refreshAdapter()
           }
        }
    }

    override fun onPause() {
        Fonts.quitRequestThread(requireActivity())

        super.onPause()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Binds these views to the googleFontPicker test handles.
        googleFontPicker.button.language.set(bFontLanguage)
        googleFontPicker.button.close.set(bClose)
        googleFontPicker.button.back.set(bBack)
        googleFontPicker.textField.search.set(etSearch)

        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        etSearch.addTextChangeListener { s, _, _, _ ->
            search(s.toString())
        }

        etSearch.clearFocusOnImeActionWithDefaults()

        bFontLanguage.setOnClickListener {
            etSearch?.let { Fonts.showLanguagePicker(this, it, null) }
        }

        bClose.setOnClickListener { dismiss() }

        // Acts only in the variants view. Clearing fontList before search() makes updateFontList
        // show the search bar and scroll back to expandedFamily.
        bBack.setOnClickListener {
            if (fontList.isNotEmpty()) {
                fontList.clear()
                search()
            }
        }
    }

    inner class ViewHolder(itemView: View) : ItemViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tvName)
        val expandButton: View = itemView.findViewById(R.id.bExpand)
        var progressBar: View = itemView.findViewById(R.id.progressBar)

        /**
         * The typeface is reset and the spinner shown first, so a recycled row never shows the
         * previous family's typeface while the new one loads asynchronously.
         */
        override fun bind(position: Int, item: FontFamily) {
            val f = item

            (if (f.variants.size > 1) googleFontPicker.button.expand else googleFontPicker.button.use).set(itemView, f.name)

            nameView.text = f.name
            expandButton.visibility = if (f.variants.size > 1) View.VISIBLE else View.GONE
            progressBar.visibility = View.VISIBLE
            nameView.typeface = null

            val fonts = Fonts
            lifecycleActivity?.let { activity ->
                fonts.loadTypeface(activity, f) { tf ->
                    // The holder may have been rebound while the typeface was loading
                    if (position != currentPosition())
                        return@loadTypeface

                    nameView.typeface = tf
                    progressBar.visibility = View.INVISIBLE
                }
            }
        }
    }
}
