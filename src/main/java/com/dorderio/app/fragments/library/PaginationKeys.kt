package com.dorderio.app.fragments.library

import com.dorderio.app.model.PaginationData
import common.ScreenId

/** The key the data of this screen is cached and paginated under ([ScreenId.keyOf]) */
fun ScreenId.getKey(): String = ScreenId.keyOf(this)

/** Records that the list holds [loadedCount] items, so the next page starts after them */
fun PaginationData.setLoadedCount(loadedCount: Int) {
    count = loadedCount
    offset = loadedCount
}

/** Records whether the server has more items than those loaded ([PaginationData.hasMore]) */
fun PaginationData.setHasMore(hasMore: Boolean) {
    this.hasMore = hasMore
}

/** The key the assets of this kind are kept under in a company's kit ([companyScope]) or the user's: "palette_company", say */
fun BrandKitAssetType.keyFor(companyScope: Boolean): String =
    "${name.lowercase()}_${if (companyScope) "company" else "user"}"
