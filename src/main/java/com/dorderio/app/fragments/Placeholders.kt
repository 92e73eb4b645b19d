/*
 * Shows cached account formats as a flattened two-level list, with each parent format followed by
 * its children. The `cache` property builds that list, filtered by an allowed id set unless a
 * custom-company context applies. Entries with children use one item layout and childless entries
 * use another. Tapping a `CachedAccount` opens the generated-templates screen for it, and the
 * `bSettings` button either performs the setup incentive or shows the first settings dialog.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import extensions.withArguments as withArgs
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.isCustomCompany as hasCustomCompanyContext
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.view.ImageView
import com.dorderio.flyers.R
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount
import resources.dimen as dimensionPixelSize
import resources.getString as formatString
import config.AddressRules
import f0.FragmentUtils

class Placeholders : RecyclerScreenFragment<AccountInfo>() {
    override val screen = Screen.PLACEHOLDERS

    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpRecycler(savedInstanceState)

        if (userVisible)
            onShown()

        requireView().findViewById<RelativeLayout>(R.id.rlContent).layoutParams.apply {
            // Multiplying before dividing keeps integer precision: a 49px tab height gives 147 / 2
            // = 73px.
            height = dimensionPixelSize(R.dimen.tab_layout_height) * 3 / 2
        }

        requireView().findViewById<ImageView>(R.id.bSettings).setOnClickListener {
            val incentive = Incentive.current()

            // Both branches do nothing when no toolbar activity is found.
            if (incentive == Incentive.SETUP)
                FragmentUtils.toolbarActivity(this)?.let { Incentive.SETUP.perform(it) }
            else
                FragmentUtils.toolbarActivity(this)
                    ?.showDialogFactory(AddressRules.AppInfoProvider.settings().first())
        }

        // Registers both view types that `getItemViewType` can return.
        configureViewType(1)
        configureViewType(2)
    }

    override fun onRefresh() {
        reload()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class ItemViewHolder(view: View) : RecyclerItemHolder(view, true) {
        val nameView: TextView = view.findViewById(R.id.tvName)

        override fun bind(position: Int, item: AccountInfo) {
            // Entries that are not a `CachedAccount` show only their name.
            val format = item as? CachedAccount

            // For example, name "Main" with label "A4" uses the bracketed two-part string, while
            // an empty name shows "A4" alone.
            nameView.text = when {
                format == null -> item.name
                item.name.isEmpty() -> format.label
                else -> formatString(R.string.s1_s2_in_brackets, item.name, format.label)
            }
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_placeholders

    override fun getItemLayout(viewType: Int) =
        if (viewType == 1) R.layout.item_format_root_placeholders else R.layout.item_format_leaf

    override fun createViewHolder(v: View, viewType: Int) = ItemViewHolder(v)

    /**
     * Type 1 (parent layout) for entries with children, and type 2 (leaf layout) for entries
     * without.
     */
    override fun getItemViewType(position: Int) = if (items[position].children.isEmpty()) 2 else 1

    override fun onItemClick(v: View, position: Int) {
        // Only `CachedAccount` entries navigate; taps on any other entry are ignored.
        val format = (items[position] as? CachedAccount)

        if (format != null) {
            val activity: ToolbarActivity? = FragmentUtils.toolbarActivity(this)

            if (activity != null) {
                val fragment = Screen.GENERATED_TEMPLATES.create()
                // The format is passed as a JSON string under `argLayoutFormat` for the opened
                // screen to read.
                fragment.withArgs("argLayoutFormat" to format.toJsonString())
                activity.showScreenFragmentDefaults(
                    fragment,
                    R.id.container, Transition.OPEN,
                    true,
                    true
                )
            }
        }
    }

    override val cache: List<AccountInfo> get() = mutableListOf<AccountInfo>().apply {
        // Filtering applies only when an allowed id set exists and no custom-company context is
        // active.
        if (AddressRules.AppInfoProvider.formatIds() != null && !hasCustomCompanyContext()) {
            // Keep only formats that are allowed themselves or have allowed children
            Cache.instance.formats.asSequence()
                .filter {
                    // A format stays if its own id is allowed or any of its children's ids is.
                    it.id in AddressRules.AppInfoProvider.formatIds()!! || it.children.any { c ->
                        c.id in AddressRules.AppInfoProvider.formatIds()!!
                    }
                }
                .forEach {
                    add(it)
                    // An allowed parent brings all its children, otherwise only allowed children
                    // follow. With parent P not allowed, child C1 allowed and child C2 not, the
                    // list is P, C1.
                    addAll(
                        if (it.id in AddressRules.AppInfoProvider.formatIds()!!)
                            it.children
                        else
                            it.children.filter { c ->
                                c.id in AddressRules.AppInfoProvider.formatIds()!!
                            }
                    )
                }
        } else {
            // Without filtering, every format is followed by all of its children, in order.
            Cache.instance.formats.asSequence().forEach {
                add(it)
                addAll(it.children)
            }
        }
    }

    override val contentView
        get() = view?.findViewById<RelativeLayout>(R.id.rlContent)

    /**
     * Pull-to-refresh stays off, so `onRefresh` runs only if triggered another way.
     */
    override var isRefreshEnabled = false
}
