/*
 * Shows the business category list of the setup flow, lets the user pick an industry, open
 * categories to see their subcategories, search by name, and then saves the pick to the user
 * details. The cache getter returns the search matches or the user categories, and setItems sorts
 * whatever list is shown. categoryStack holds the path into nested categories, and back presses
 * remove one level at a time. selectedCategories is read by the click handler, row binding, view
 * types, saved state and submit. onCreate reads userType; if it is missing, onCreateView stops
 * early and onActivityCreated leaves the screen.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import androidx.core.text.htmlEncode
import com.dorderio.app.model.BusinessCategory as CategoryItem
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import helpers.hideKeyboard
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.putTyped
import com.dorderio.core.util.textString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.google.android.material.color.MaterialColors
import com.google.gson.reflect.TypeToken
import helpers.fromHtml
import extensions.isAlive as isActive
import common.ScreenId
import resources.dp as dpToPx
import resources.accentColor as getTextColorAccent
import resources.textColorSecondary as getTextColorSecondary
import resources.attributeColor as getThemeColor
import common.keyMissingMessage
import resources.toHexColor as toHexString
import kotlinx.android.synthetic.main.fragment_setup_business.*
import logging.Logger2 as Logger
import setup.SetupScreenBase

class SetupScreenBusiness : SetupScreenBase() {

    /**
     * Stays null when the user details have no usable value; onCreateView and onActivityCreated
     * both check for that.
     */
    private var userType: UserType? = null
    override val screen: ScreenId = Screen.SETUP_BUSINESS

    /**
     * Holds category keys. Preselection in the cache getter may add several, but any click that
     * selects a row leaves just that one.
     */
    private var selectedCategories = mutableListOf<String>()
    /**
     * Path of opened categories; the last entry's children are listed, and an empty stack means
     * the top level.
     */
    private val categoryStack = mutableListOf<CategoryItem>()

    override val isNotScheduleScreen get() = false
    override val isSearchVisible get() = true
    override val isFullScreen get() = false

    override val elevationView
        get() = llTopHalf

    override val layoutId get() = R.layout.fragment_setup_business

    /**
     * The top level shows the search box and an opened category shows its name header. A null list
     * is passed on as null, without sorting.
     */
    override fun setItems(items: Collection<CategoryItem>?) {
        if (categoryStack.isEmpty()) {
            rlSearch?.visibility = View.VISIBLE
            rlExpandedCategory?.visibility = View.GONE
        } else {
            rlSearch?.visibility = View.GONE
            rlExpandedCategory?.visibility = View.VISIBLE
        }
        super.setItems(items?.sortedWith(CategoryItem.comparator))
    }

    /**
     * At the top level with search text, the search is run again, so the filtered list comes back
     * instead of the full one. Returns true while there was a level to remove; only an empty stack
     * goes to the base handler.
     */
    override fun handleBackPressed(): Boolean {
        return if (categoryStack.isNotEmpty()) {
            categoryStack.removeAt(categoryStack.lastIndex)

            if (categoryStack.isEmpty() && etSearch.textString.isNotEmpty()) {
                searchCategories(etSearch.textString)
            } else {
                updateCategoryView()
            }

            true
        } else {
            super.handleBackPressed()
        }
    }

    /**
     * Matching ignores case, so "bak" finds "Bakery"; items with a null name never match. A
     * non-empty query runs only while canGoBack, and it clears the opened path first.
     */
    private fun searchCategories(query: String) {
        when {
            query.isEmpty() -> updateCategoryView()
            else -> if (canGoBack) {
                categoryStack.clear()
                val list = Cache.companyCategories.filter {
                    it.name?.contains(query, true) == true
                }
                setItems(list)
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (userVisible)
            loadItems()

        // Gives 16 dp on the sides and bottom and no top padding.
        val padding = dpToPx(16)
        content.setPadding(padding, 0, padding, padding)

        // Without a user type, the description, restored selection and listeners are all skipped.
        if (userType == null) return

        // The app's own getString helper, not the fragment's
        tvDescription.text = userType?.let {
            "${helpers.getString(R.string.i_want_to_create_content_for_s, it.htmlTitle(activity))}\n" +
                helpers.getString(
                    when (it) {
                        UserType.NONPROFIT -> R.string.our_main_area_of_expertise_is
                        else -> R.string.our_main_business_is
                    }
                )
        }?.fromHtml()

        // If reading the list back gives null, the current selection is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("CATEGORIES")) {
            selectedCategories = savedInstanceState.getDeserialized("CATEGORIES", object : TypeToken<MutableList<String>>() {}) ?: selectedCategories
        }
        // Clients may go on with nothing chosen; other user types need at least one category.
        updateNextButton(userType == UserType.CLIENTS || selectedCategories.isNotEmpty())

        val onTextChangeListener: (CharSequence, Int, Int, Int) -> Unit = { s, _, _, _ ->
            searchCategories(s.toString())
        }

        // Each change of the text runs the search again.
        etSearch.addTextChangeListener(onTextChangeListener)
        etSearch.clearFocusOnImeAction()

        bBack.setOnClickListener { goBack() }
    }

    /**
     * Set from the bundle in onCreate; the cache getter then sets it after preselecting, so
     * preselection runs at most once.
     */
    private var restoredFromState = false

    /**
     * Each call hides the keyboard. Preselection only adds saved industry keys that exist in the
     * company categories and skips unknown ones.
     */
    override val cache: List<CategoryItem> get() {
        activity?.hideKeyboard()

        // Preselection runs once, on a fresh start after the industries are loaded. After a
        // restore, the saved selection from the bundle is kept and not added to again.
        if (!restoredFromState && Cache.companyCategories.isNotEmpty()) {
            restoredFromState = true
            // Preselect the industries already saved in the user details
            Cache.getUserDetails()!!["company_industry"]?.let { industries ->
                industries.forEach { c ->
                    Cache.companyCategories.find { it.key == c }?.key?.let { selectedCategories.add(it) }
                }

                // For clients the button was already enabled in onCreateView, so only other user
                // types update it here.
                if (userType != UserType.CLIENTS)
                    runDelayed { updateNextButton(selectedCategories.isNotEmpty()) }
            }
        }

        val search = etSearch.textString
        return when {
            search.isNotEmpty() -> Cache.companyCategories.filter {
                it.name?.contains(search, true) == true
            }
            else -> Cache.userCategories
        }
    }

    override fun onCreateViewHolder(v: View, viewType: Int) = ViewHolder(v)

    /**
     * Type 1 is a selected row and type 0 an unselected one; rows with a null key are always type
     * 0.
     */
    override fun getItemViewType(position: Int) =
        if (items[position].key != null && items[position].key in selectedCategories) 1 else 0

    override fun getItemLayoutId(viewType: Int) =
        if (viewType == 1) R.layout.item_business_category_selected
        else R.layout.item_business_category_unselected

    /**
     * Tapping the selected row removes it. Tapping another row replaces the selection: with ["a"]
     * selected, tapping "b" collects the row for "a", sets the list to ["b"] and redraws "a" as
     * unchecked. Rows without a key are ignored.
     */
    override fun onItemClick(v: View, position: Int) {
        val item: CategoryItem = items[position]

        item.key?.let { key ->
            // Only one category can be selected at a time
            if (!selectedCategories.remove(key)) {
                // Collected before the clear so the old rows can be redrawn; keys with no row in
                // the current items are skipped.
                val selectedCategoryViews = selectedCategories.mapNotNull { c -> items.find { it.key == c } }

                selectedCategories.clear()
                selectedCategories.add(key)

                selectedCategoryViews.forEach {
                    updateItemView(it)
                }
            }

            updateSelectedItem(getItemPosition(position))
            updateNextButton(selectedCategories.isNotEmpty())
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerFragment<CategoryItem>.ViewHolder(itemView, true) {
        val textView: TextView = itemView.findViewById(R.id.tvName)
        /**
         * Null when the text view is not Checkable, and then no check state is shown.
         */
        val checkable = textView as? Checkable
        val expandButton = itemView.findViewById<View>(R.id.bExpand)

        override fun bind(position: Int, item: CategoryItem) {
            val selected = item.key != null && item.key in selectedCategories
            checkable?.isChecked = selected
            // The parent name is shown only for search results at the top level.
            val search = if (categoryStack.isEmpty()) { etSearch } else null
            textView.text = if (search?.textString?.isNotEmpty() == true) {
                // Gives two lines, the parent name in the checked or unchecked color and then the
                // item name. Both are HTML-encoded, so "<" or "&" show as typed. The plain name is
                // used when there is no parent name.
                item.parentName(categories = Cache.userCategories)?.takeIf { it.isNotEmpty() }?.let { productCategory ->
                    (
                        "<font color='${toHexString(if (selected) checkedColor else uncheckedColor)}'>${productCategory.htmlEncode()}</font><br/>" +
                        "${item.name?.htmlEncode()}"
                    ).fromHtml()
                } ?: item.name
            } else
                item.name

            // Categories without children get no expand button.
            expandButton.visibility = if (item.children.isEmpty()) View.GONE else View.VISIBLE
        }

        init {
            // Zero means the colors are not set yet, so they are computed by the first holder and
            // shared by the later ones.
            if (checkedColor == 0 || uncheckedColor == 0) {
                val normalBackgroundColor = getThemeColor(itemView.context, android.R.attr.windowBackground, Color.WHITE)

                // With alpha 1.0 the layered color is the accent color, fully opaque over the
                // window background.
                checkedColor = MaterialColors.layer(
                    normalBackgroundColor,
                    itemView.context.getTextColorAccent(),
                    1.0f
                )

                uncheckedColor = MaterialColors.layer(
                    normalBackgroundColor,
                    itemView.context.getTextColorSecondary(),
                    1.0f
                )
            }

            // Expanding a category shows its subcategories
            expandButton.setClickAction { position ->
                categoryStack.add(items[position])
                updateCategoryView()
            }
        }
    }

    private var checkedColor = 0
    private var uncheckedColor = 0

    /**
     * With an empty path the whole list is rebuilt; otherwise the last opened category's name and
     * children are shown.
     */
    override fun updateCategoryView() {
        if (categoryStack.isEmpty()) {
            recreateList()
        } else {
            val categoryView = categoryStack.last()

            tvExpandedCategoryName?.text = categoryView.name
            setItems(categoryView.children)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The error is logged and shown in a dialog. The screen then goes back if it is active and
        // has back-stack entries, or else opens the user type screen.
        if (userType == null) {
            IllegalStateException(prefs.keyMissingMessage("prefsKeyDetails")).let {
                Logger.log(it)
                activity?.showContactErrorDialog(e = it)
            }

            if (isActive && parentFragmentManager.backStackEntryCount > 0) {
                goBack()
                return
            }

            showScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any saved bundle counts as a restore, so the saved industries are not preselected again
        // on top of the restored list.
        restoredFromState = savedInstanceState != null
        // Only the first value is used, upper-cased without regard to locale, so "nonprofit"
        // becomes NONPROFIT.
        Cache.getUserDetails()?.get("dorderio_general_use")?.firstOrNull()?.let {
            // A value that names no UserType constant leaves userType null.
            userType = runCatching { UserType.valueOf(it.upperCaseLocaleIndependent) }.getOrNull()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same key that onCreateView reads back.
        outState.putTyped("CATEGORIES", selectedCategories, object : TypeToken<MutableList<String>>() {})
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        setProgress(if (refreshing) View.VISIBLE else View.GONE)
    }

    /**
     * Runs only while canGoBack. Each selected key is sent as its own "company_industry" pair, so
     * an empty selection sends none. On failure the progress is hidden and the handler returns
     * true; on success one analytics event is logged per key before the employees screen opens.
     */
    override fun submit() {
        if (canGoBack) {
            setProgress(View.VISIBLE)

            activity?.updateUserDetails(
                    *selectedCategories.map { "company_industry" to it }.toTypedArray(),
                    onFailure = { _ ->
                        setProgress(View.GONE)
                        true
                    }
            ) {
                selectedCategories.forEach {
                    Analytics.logEvent("company_industry", mapOf("value" to it))
                }

                showScreen(Screen.SETUP_EMPLOYEES)
            }
        }
    }
}
