/*
 * Shows a draggable bottom sheet of languages loaded from a bundled JSON asset, kept only if their
 * codes are in the supported set from default preferences and then sorted, with a search field
 * that filters the list as the user types. The cache getter loads the list once and keeps it in
 * the languages field. The search listener filters that same field, so it only narrows results
 * after the cache has been read. Picking a row broadcasts the chosen language as an event and
 * closes the sheet, and looked-up views are memoized until onDestroyView.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import common.defaultPrefs
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.languagePicker
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction as clearFocusOnImeActionWithDefaults
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import config.AppInfo as Constants
import logging.logException
import com.dorderio.app.model.JsonListParser
import com.dorderio.app.model.Language
import com.dorderio.app.model.LanguageComparator
import streams.readStream as readString

class LanguagePicker : RecyclerDialogFragment<Language>() {

    companion object {
        const val DEFAULT_POSITION = 0
    }

    override val type: DialogScreenFragment.Type
        get() = DialogScreenFragment.Type.SHEET

    override val title = "Language Picker"

    /**
     * Filled by the cache getter after a successful load; null means not loaded yet or loading
     * failed, and the search listener falls back to refreshFromCache while it is null.
     */
    var languages: List<Language>? = null

    /**
     * A null result (no activity, no assets, or a caught error) is stored back as null, so the
     * next read tries loading again, while callers still get a list, empty in those cases.
     */
    override val cache: List<Language> get() {
        var list = languages
        if (list == null) {
            val activity = activity
            list = if (activity != null) {
                try {
                    // Load from the JSON file in the assets folder
                    activity.assets?.open("languages.json")?.let { stream ->
                        val langList = deserializeWithDefaults(
                            stream.readString(),
                            JsonListParser()
                        ) as MutableList<Language>

                        langList.also {
                            val supportedLanguages = defaultPrefs().getStringSet(
                                "prefsKeySupportedLanguages",
                                Constants.defaultSupportedLanguages
                            )!!
                            // Keeps only languages whose code is in the stored set, or in the
                            // default set when the preference is absent; for example, with a set
                            // of two codes, only entries carrying one of those two codes remain.
                            it.removeAll { language -> language.code !in supportedLanguages }

                            if (it.size > 1)
                                it.sortWith(LanguageComparator())
                        }
                    }
                } catch (e: Throwable) {
                    // On any failure the error is logged, the user sees a failure toast and the
                    // sheet closes; returning null leaves languages unset.
                    logException(e)
                    showFragmentToastRes(R.string.terrible_failure)
                    dismiss()
                    null
                }
            } else {
                null
            }
            languages = list
        }

        return list ?: emptyList()
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_language

    override fun createViewHolder(v: View, i: Int) = LanguageViewHolder(v)

    override fun hasHeader() = false

    override fun onItemClick(v: View, i: Int) {
        val item = items[i]
        // The choice leaves the picker only as the payload of a cmdLanguageSelected event, so
        // whoever needs it must listen for that command.
        Event("cmdLanguageSelected", item).send(0L)
        dismiss()
    }

    inner class LanguageViewHolder(view: View) : RecyclerDialogFragment<Language>.ViewHolder(view) {
        val name = itemView.findViewById<TextView>(R.id.tvName)

        override fun bind(i: Int, item: Language) {
            languagePicker.button.set(itemView, item.key)

            name.text = item.displayName
        }
    }

    override val layoutId: Int = R.layout.dialog_language_picker

    override val isDraggable = true

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        languagePicker.button.close.set(findCachedView(R.id.bClose) as ImageView?)
        languagePicker.textField.search.set(findCachedView(R.id.etSearch) as TextInputEditText?)

        // Keeps the keyboard hidden when the sheet opens, even though the sheet contains a text
        // field.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val etSearch = findCachedView(R.id.etSearch) as TextInputEditText

        etSearch.addTextChangeListener { filter, _, _, _ ->
            val filterString = filter.toString()
            val languages = languages

            // Matching is case-insensitive substring search over code, display name and any alias,
            // so a query of 'en' would also match a display name such as 'French'; an empty query
            // restores the full cached list.
            if (filterString.isNotEmpty() && languages != null) {
                val filtered = languages.filter {
                    it.code.contains(filterString, true) ||
                    it.displayName.contains(filterString, true) ||
                    it.aliases?.any { alias ->
                        alias.contains(filterString, true)
                    } == true
                }

                setItems(filtered)
            } else {
                refreshFromCache()
            }
        }

        etSearch.clearFocusOnImeActionWithDefaults()

        (findCachedView(R.id.bClose) as ImageView).setOnClickListener { dismiss() }
    }

    override fun onEmptyAction() = Unit

    var viewCache: HashMap<Int, View?>? = null
    /**
     * Creates the map on first use and memoizes each lookup; getOrPut treats a stored null as
     * absent, so ids not found in the view are searched again on every call.
     */
    override fun findCachedView(id: Int): View? = (viewCache ?: HashMap<Int, View?>().also {
        viewCache = it
    }).getOrPut(id) {
        view?.findViewById(id)
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping cached views here stops a recreated view from being served views of the
        // destroyed one.
        clearViewCache()
    }
}
