package com.dorderio.app.fragments

import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.RecyclerItem
import com.dorderio.app.model.Size
import com.dorderio.app.model.TemplateInfo
import com.dorderio.app.model.getPaginationDataFor
import com.dorderio.app.utilities.OurAdList
import org.json.JSONObject

/*
 * What the template screens built on [Templates] (the grids, the generated templates) call on it
 * under their own names.
 */

/** Why the templates were opened ([Templates.pickTemplateFlow]) */
val Templates.lastPickTemplateFlow: PickTemplateFlow
    get() = pickTemplateFlow

/**
 * The format [item] is shown in: the format of the list when it has one, else the one of the
 * template among the formats known ([Templates.allFormats]).
 */
fun Templates.getFormatForItem(item: RecyclerItem): CachedAccount? =
    layoutFormat ?: (item as? TemplateInfo)?.let { template -> allFormats.firstOrNull { it.id == template.formatId.toString() } }

/** Lays the list out in a grid of [columns] columns */
fun Templates.setupGrid(columns: Int) {
    val manager = layoutManager
    if (manager is GridLayoutManager)
        manager.spanCount = columns
    else
        layoutManager = GridLayoutManager(recyclerView.context, columns)
}

/**
 * The templates of [dataKey] were fetched again and cached ([Cache.templatesByKey]): its pages
 * start over from them, so the next page comes after them.
 */
fun Templates.reloadPages(dataKey: String) {
    val loaded = Cache.templatesByKey[dataKey]?.size ?: 0
    getPaginationDataFor(dataKey).apply {
        page = 1
        offset = loaded
        count = loaded
        hasMore = loaded > 0
    }
}

/** Whether the list shows the pages of one brand template ([Templates.hasRestrictedTemplate]) */
val Templates.hasRestrictedTemplate: Boolean
    get() = hasRestrictedTemplate()

/** Whether [text] holds every word searched for now ([Templates.searchQuery]) */
fun Templates.matchesSearch(text: String?): Boolean = matchesQuery(text, searchQuery)

/** Whether [text] holds every word of [query] */
fun Templates.searchMatches(text: String?, query: String): Boolean = matchesQuery(text, query)

/** Whether the screen is at least a large one (a tablet or bigger, by its configuration's screen size) */
val Templates.isLargeScreen: Boolean
    get() = resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)

/**
 * Opens [item], at [position] of the list, as a tap on [view] does, with [restrictions]
 * ([Templates.select]); without [view] the item's row is used ([rowViewAt]).
 */
fun Templates.selectTemplate(view: View?, position: Int, item: RecyclerItem, restrictions: JSONObject?) =
    select(view ?: rowViewAt(position), position, item, restrictions)

/** Opens [item], at [position] of the list, as a tap on it does, with the list's restrictions; see [selectTemplate] */
fun Templates.selectTemplateWithDefaults(view: View?, position: Int, item: RecyclerItem) =
    select(view ?: rowViewAt(position), position, item)

/** The row that shows the item at [position], or the list itself when the row is not shown */
private fun Templates.rowViewAt(position: Int): View =
    recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(position))?.itemView ?: recyclerView

/** The size a template's preview came in, for a template item ([TemplateInfo.size]); null for other items */
var RecyclerItem.size: Size?
    get() = (this as? TemplateInfo)?.size
    set(value) {
        (this as? TemplateInfo)?.size = value
    }

/** The view the ad is shown in: the row itself */
val OurAdList.AdViewHolder<*>.adView: View
    get() = itemView

/** Which template screen this is ([Templates.screen]) */
val Templates.type: Screen
    get() = screen

/** Whether the list shows every campaign, as the app's staff see them ([Templates.isAdminCampaignMode]) */
val Templates.showAll: Boolean
    get() = isAdminCampaignMode

/** Sizes the cell [view] to the list's template cells ([Templates.setRightCellSize] on it) */
fun Templates.setRightCellSize(view: View) = view.setRightCellSize()

/**
 * The templates generated ones are made from (GeneratedTemplates reuses the one of an entry's id, else clones the first):
 * the company's templates the template lists fetched ([Cache.templates])
 */
val Templates.restrictedTemplates: List<com.dorderio.app.model.RestrictedTemplate>
    get() = Cache.templates.values.flatten().filterIsInstance<com.dorderio.app.model.RestrictedTemplate>()

/** Whether templates are cached under [key] ([Cache.templates]) */
fun Templates.isCached(key: String): Boolean = !Cache.templates[key].isNullOrEmpty()

/** Whether the list is narrowed by a search ([Templates.searchQuery]) */
val Templates.hasSearchFilter: Boolean
    get() = searchQuery.isNotEmpty()

/** Fetches the templates again, as after a failed or incomplete fetch ([Templates.refresh]) */
fun Templates.retry() = refresh()
