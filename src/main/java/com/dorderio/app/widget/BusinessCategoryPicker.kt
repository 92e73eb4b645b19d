/*
 * Shows a bottom sheet for choosing a business category, either by drilling down a category tree
 * or by searching by name. categoryPath acts as a stack of opened categories: the expand button
 * pushes onto it, back pops it, and a non-empty search clears it. refresh() reads that stack: when
 * it is empty, the base list is reloaded through loadItems(), which returns company categories
 * matching the query or, with no query, the user's categories; otherwise the children of the last
 * opened category are shown. Tapping a row sends a "cmdCategorySelected" event carrying that
 * category, then closes the sheet.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import helpers.hideKeyboard as hideSoftKeyboard
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.addTextChangeListener as setTextChangedListener
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import kotlinx.android.synthetic.main.dialog_business_category_picker.*
import com.dorderio.app.model.BusinessCategory

class BusinessCategoryPicker : RecyclerDialogFragment<BusinessCategory>() {
    override val title = "Business Category Picker"

    override val sheetType: DialogScreenFragment.Type
        get() = DialogScreenFragment.Type.SHEET

    /**
     * Stack of opened categories, last one on screen; empty means the top level, which shows the
     * search bar instead of the opened-category header.
     */
    val categoryPath = mutableListOf<BusinessCategory>()

    override val layoutId get() = R.layout.dialog_business_category_picker

    override fun onViewCreated(arguments: Bundle?) {
        super.onViewCreated(arguments)

        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        etSearch.setTextChangedListener { s, _, _, _ -> filterCategories(s.toString()) }
        etSearch.clearFocusOnImeAction()

        bClose.setOnClickListener {
            dismiss()
        }

        bBack.setOnClickListener {
            if (categoryPath.isNotEmpty()) {
                // Pops one level; with the stack already empty the press does nothing.
                categoryPath.removeAt(categoryPath.lastIndex)

                when {
                    categoryPath.isNotEmpty() -> {
                        refresh() // Go back 1 level in the existing path
                    }
                    // The stack is now empty, so with no query the base user categories return;
                    // otherwise the search results are rebuilt.
                    etSearch.textString().isEmpty() -> {
                        refresh() // Return to the base selection of categories
                    }
                    else -> {
                        filterCategories(etSearch.textString())
                    }
                }
            }
        }
    }

    override fun loadItems(): List<BusinessCategory> {
        activity?.hideSoftKeyboard()

        // A match needs a non-null name containing the query, ignoring case; "Bak" matches
        // "Bakery", and a category with a null name never matches.
        val selectedCategory = etSearch.textString().run {
            if (isNotEmpty())
                Cache.companyCategories.filter { it.name?.contains(this, ignoreCase = true) == true }
            else
                Cache.userCategories
        }

        return selectedCategory
    }

    override fun showItems(list: Collection<BusinessCategory>?) {
        if (categoryPath.isEmpty()) {
            rlSearch.visibility = View.VISIBLE
            rlExpandedCategory.visibility = View.GONE
        } else {
            rlSearch.visibility = View.GONE
            rlExpandedCategory.visibility = View.VISIBLE
        }
        // Every list is sorted with BusinessCategory.COMPARATOR before display, whether it comes
        // from search, the base list or an opened category.
        updateItems(list?.sortedWith(BusinessCategory.COMPARATOR))
    }

    override fun refresh() {
        if (categoryPath.isEmpty()) {
            reloadItems()
        } else {
            val category = categoryPath.last()

            tvExpandedCategoryName.text = category.name

            showItems(category.categories)
        }
    }

    private fun filterCategories(query: String) {
        if (query.isEmpty()) {
            refresh()
        } else {
            // Results are a flat list of matches, so any opened path is dropped.
            categoryPath.clear()

            showItems(Cache.companyCategories.filter { it.name?.contains(query, true) == true })
        }
    }

    override fun onItemClick(v: View, position: Int) {
        Event("cmdCategorySelected", items[position]).send(0L)
        dismiss()
    }

    override fun doInitialRefresh() = false

    override fun hasFixedSize() = true

    override fun getItemLayoutId(position: Int) = R.layout.item_business_category

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BusinessCategory> = ViewHolder(v)

    inner class ViewHolder(v: View) : ItemHolder(v) {
        val name: TextView = v.findViewById(R.id.tvName)
        val breadcrumbs: TextView = v.findViewById(R.id.tvBreadcrumbs)
        val expandButton: View = v.findViewById(R.id.bExpand)

        init {
            expandButton.setClickAction {
                // Opens the tapped row's category; refresh() then shows its subcategories under
                // its name.
                categoryPath += items[it]
                refresh()
            }
        }

        override fun bind(i: Int, item: BusinessCategory) {
            name.text = item.name

            // Breadcrumbs appear only for top-level search results, where matches can come from
            // anywhere in the tree; they are hidden if the path within the user categories comes
            // out empty.
            if (categoryPath.isEmpty()) {
                val queryIsEmpty = etSearch?.textString().isNullOrEmpty()

                if (queryIsEmpty)
                    breadcrumbs.visibility = View.GONE
                else {
                    breadcrumbs.text = item.path(Cache.userCategories)
                    breadcrumbs.visibility = if (breadcrumbs.textString().isNotEmpty()) View.VISIBLE else View.GONE
                }
            } else
                breadcrumbs.visibility = View.GONE

            // Only categories with subcategories can be opened.
            expandButton.visibility = if (item.categories.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }
}
