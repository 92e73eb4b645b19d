/*
 * Shows a sheet dialog listing countries that are loaded once from Country.getAll and can be
 * narrowed to the codes passed in the "argCountryCodes" argument. Rows whose code is "DISABLED"
 * are drawn as plain labels and ignore clicks. Tapping any other row sends a "cmdCountrySelected"
 * event carrying that country, then closes the dialog. For longer lists, a search field filters
 * the rows by name prefix.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Country
import com.dorderio.app.model.getAll
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.countryPicker
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction as clearFocusOnImeActionWithDefaults
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import extensions.dialogTitle
import views.setImageRes as setImage
import kotlinx.android.synthetic.main.dialog_country_picker.*
import resources.resourceId as toResourceId

class CountryPicker : RecyclerDialogFragment<Country>() {
    override val screenName = "Country Picker"
    override val screenType: DialogScreenFragment.Type = DialogScreenFragment.Type.SHEET

    override val layoutResource: Int get() = R.layout.dialog_country_picker

    private var allCountries: List<Country>? = null

    override fun createViewHolder(view: View, viewType: Int) = if (viewType == 1) LabelViewHolder(view) else FlagViewHolder(view)

    override fun getItemLayoutId(viewType: Int) = R.layout.item_country

    /**
     * Returning 1 here is what makes createViewHolder build a LabelViewHolder; every other row
     * uses the flag layout.
     */
    override fun getItemViewType(position: Int) = if (items[position].code == "DISABLED") 1 else TYPE_DEFAULT

    override fun doInitialRefreshFromNetwork() = true

    /**
     * The list is built on first access and kept in allCountries, so later reads skip loading and
     * filtering. If loading fails, the callback shows a toast and dismisses the dialog. A null
     * result leaves allCountries unset and yields an empty list.
     */
    override val cache: List<Country> get() {
        var countries: List<Country>? = allCountries
        if (countries == null) {
            countries = Country.getAll(activity) {
                toast(R.string.terrible_failure)
                dismiss()
            }
            // Only countries whose code appears in the argument list are kept; without the
            // argument every country stays.
            arguments?.getStringArrayList("argCountryCodes")?.let { countryCodes ->
                countries = countries?.filter { it.code in countryCodes }
            }
            allCountries = countries
        }
        return countries.orEmpty()
    }

    override fun onItemClick(v: View, position: Int) {
        // Disabled label rows send no event and leave the dialog open.
        items[position].takeIf { it.code != "DISABLED" }?.let {
            Event("cmdCountrySelected", it).send(0L)
            dismiss()
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        countryPicker.button.close.set(bClose)

        countryPicker.textField.search.set(etSearch)

        // With no argument the size falls back to Int.MAX_VALUE, so the search field stays
        // visible; a list of 15 codes or fewer hides it.
        if ((arguments?.getStringArrayList("argCountryCodes")?.size ?: Int.MAX_VALUE) < 16) {
            rlSearch.visibility = View.GONE
        } else {
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            // Text such as "ge" matches names starting with "Ge" in any letter case. Empty text,
            // or countries not yet loaded, restores the full list through resetItems.
            etSearch.addTextChangeListener { s, _, _, _ ->
                (s.toString()).takeIf { it.isNotEmpty() }?.let { searchText ->
                    allCountries?.filter { it.name.startsWith(searchText, true) }
                }.let {
                    if (it != null)
                        setItems(it)
                    else
                        resetItems()
                }
            }

            etSearch.clearFocusOnImeActionWithDefaults()

            bClose.setOnClickListener { dismiss() }
        }

        dialogTitle?.takeIf { it.isNotEmpty() }?.let {
            tvTitle.text = dialogTitle
            tvTitle.visibility = View.VISIBLE
        }
    }

    override fun refreshFromNetwork() {
    }

    override fun isPullToRefreshEnabled() = false

    companion object {
        const val TYPE_DEFAULT = 0
    }

    inner class LabelViewHolder(view: View) : ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.tvName)

        init {
            view.background = null
        }

        override fun bind(position: Int, item: Country) {
            item.let {
                countryPicker.button.set(itemView, it.code)
                label.text = it.name
            }
        }
    }

    inner class FlagViewHolder(view: View) : ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.ivFlag)
        val name: TextView = view.findViewById(R.id.tvName)

        override fun bind(position: Int, item: Country) {
            item.let {
                // The drawable name comes from the lowercased code, so code "DE" looks up drawable
                // "flag_de".
                flag.setImage("flag_${it.code.lowerCaseLocaleIndependent()}".toResourceId("drawable"))
                name.text = it.name
            }
        }
    }
}
