package com.dorderio.app.fragments.create

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Format
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.loadWorkspaces
import com.dorderio.app.utilities.activeCompany
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.flyers.R
import kotlinx.coroutines.withContext

/**
 * Loads, in the screen's scope, what the search of the template screens looks in besides the
 * company's own collections: the business workspaces ([Cache.businessCollections])
 * and the business collections of the app. With [force] both are fetched again even when cached.
 */
fun TemplatesOverview.loadSearchData(force: Boolean) {
    lifecycleScope.launchSafely {
        withContext(ioDispatcher) {
            if (force || Cache.businessCollections == null) activeCompany.loadWorkspaces()
            formatsRepository.fetchFormats(FormatsRepository.BUSINESS_KEY, fetch = force)
        }
    }
}

/** Whether the layout format is switched on and not locked */
val CachedAccount.isActive: Boolean
    get() = isEnabled && !locked

/**
 * Whether the layout format can be chosen in the collection [collection]: it is available (see
 * [CachedAccount.isAvailable]) and belongs to no other collection.
 */
fun CachedAccount.isAvailableFor(collection: Format): Boolean =
    isAvailable && (campaignId == 0L || campaignId == collection.id)

/** The next placeholder collection of a foreign workspace whose collections are not listed yet ([TemplatesOverview.nextForeignWorkspaceCollection]) */
fun TemplatesOverview.findNextForeignWorkspaceCollectionOf(): Format? = nextForeignWorkspaceCollection()

/** Redraws the section at [position] ([TemplatesOverview.notifyItemChanged]) */
fun TemplatesOverview.refreshItem(position: Int) = notifyItemChanged(position)

/** The title of the section the holder shows */
val TemplatesOverview.TemplateSectionViewHolder.titleViewOf: TextView
    get() = itemView.findViewById(R.id.tvSectionTitle)
