/*
 * Deletes one brand kit asset on the server and then removes it from the locally held asset lists.
 * The fragment, asset type and item to delete all come from outer. The asset passed in is
 * re-cached whatever the response status is. A change event is posted after every response, so
 * listeners refresh even when the delete did not return 204.
 */
package com.dorderio.app.fragments.library

import android.util.LongSparseArray
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.getColors
import com.dorderio.app.model.getContent
import com.dorderio.app.model.getFolders
import com.dorderio.app.model.getFonts
import com.dorderio.app.model.getIcons
import com.dorderio.app.model.getImages
import com.dorderio.app.model.getLogos
import com.dorderio.app.model.getPalettes
import com.dorderio.app.model.getTexts
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import java.net.HttpURLConnection
import kotlin.NoWhenBranchMatchedException
import extensions.lifecycleActivity

class AddNewAndUpdateOrAdd21(private val outer: AddNewAndUpdateOrAdd2, private val asset: BrandKitAsset
) : () -> Unit {
    override fun invoke() {
        val fragment = outer.fragment
        val type = outer.type
        val thisAddNew = outer.thisAddNew

        // The DELETE path is the type's endpoint followed by thisAddNew.id, and the base URL comes
        // from the fragment's brand kit context.
        FirestarterK(
            fragment.lifecycleActivity,
            "${type.getEndpoint(fragment.brandKitContext.endpointPrefix())}/${thisAddNew.id}",
            baseUrl = fragment.brandKitContext.baseUrl(),
            method = MethodType.DELETE
        ) {
            fragment.hideProgress()
            // This runs before the status check, so the cache is updated even when the delete
            // fails.
            asset.updateInCache(fragment.brandKitContext)

            // Local lists are pruned only on 204 No Content, because any other status leaves the
            // server copy in place.
            if (it.status == HttpURLConnection.HTTP_NO_CONTENT) {
                // Types whose getter returns a single flat list are wrapped in a one-entry
                // LongSparseArray under key 0. Grouped types are used as they are. This lets a
                // single loop handle both shapes; for example, COLOR becomes one entry {0 →
                // colors}.
                val list: LongSparseArray<*> = when (type) {
                    BrandKitAssetType.COLOR -> LongSparseArray<Any?>().apply { put(0L, fragment.brandKitContext.getColors()) }
                    BrandKitAssetType.IMAGE -> fragment.brandKitContext.getImages()
                    BrandKitAssetType.LOGO -> fragment.brandKitContext.getLogos()
                    BrandKitAssetType.ICON -> fragment.brandKitContext.getIcons()
                    BrandKitAssetType.TEXT -> fragment.brandKitContext.getTexts()
                    BrandKitAssetType.FONT -> LongSparseArray<Any?>().apply { put(0L, fragment.brandKitContext.getFonts()) }
                    BrandKitAssetType.FOLDER -> fragment.brandKitContext.getFolders()
                    BrandKitAssetType.PALETTE -> LongSparseArray<Any?>().apply { put(0L, fragment.brandKitContext.getPalettes()) }
                    BrandKitAssetType.CONTENT -> LongSparseArray<Any?>().apply { put(0L, fragment.brandKitContext.getContent()) }
                    else -> throw NoWhenBranchMatchedException()
                }

                // Every group is searched, because the group holding the deleted id is not known
                // here.
                for (i in 0 until list.size()) {
                    @Suppress("UNCHECKED_CAST")
                    val assets = list.valueAt(i) as MutableList<BrandKitAsset>
                    val index = assets.indexOfFirst { it.id == thisAddNew.id }

                    // Only the first match in each group is removed, and a group without the id
                    // stays unchanged.
                    if (index >= 0)
                        assets.removeAt(index)
                }
            }

            Event("cmdBrandKitItemsUpdated", type = type, flag = true).post(0L)
        }
    }
}
