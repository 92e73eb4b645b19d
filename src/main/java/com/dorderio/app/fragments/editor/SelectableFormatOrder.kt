package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.model.AccountInfo
import com.dorderio.core.base.recycler.RecyclerViewHolder
import common.ScreenId

/**
 * The list of formats the format pickers are built on ([FormatSelection]): a [FormatOrder] whose
 * settings are asked of the picker under its own names ([analyticsScreen], [getMenuResId],
 * [itemsToLoad]), and whose rows above the items are made by [newViewHolder].
 */
abstract class SelectableFormatOrder : FormatOrder() {

    /** The screen the analytics name ([FormatOrder.screenForAnalytics]) */
    open val analyticsScreen: ScreenId
        get() = super.screenForAnalytics

    override val screenForAnalytics: ScreenId
        get() = analyticsScreen

    /** The menu of the screen; -2 for none ([FormatOrder.menuId]) */
    open fun getMenuResId(): Int = super.menuId

    override val menuId: Int
        get() = getMenuResId()

    /** The sections of formats listed ([FormatOrder.loadItems]) */
    open val itemsToLoad: List<AccountInfo>
        get() = super.loadItems()

    override fun loadItems(): List<AccountInfo> = itemsToLoad

    /** Makes the row of [viewType] above the items ([FormatOrder.createViewHolder] unless the picker has its own) */
    open fun newViewHolder(view: View, viewType: Int): RecyclerViewHolder<AccountInfo> = createViewHolder(view, viewType)

    override fun createHeaderViewHolder(v: View, viewType: Int): RecyclerViewHolder<AccountInfo> = newViewHolder(v, viewType)

    /** These sections with only the formats of the unit chosen ([FormatOrder.filterByUnit]); with [clone], the cached sections stay whole */
    @JvmName("filterListByUnit")
    fun List<AccountInfo>.filterByUnit(clone: Boolean): List<AccountInfo> = filterByUnit(this, clone)
}
