package com.dorderio.app.utilities

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import common.defaultPrefs as prefs
import common.put as putInt
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.recycler.updateList
import com.dorderio.core.base.recycler.whenLaidOut
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.scaleInsideRecyclerItem
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.failure as withFailureResource
import com.dorderio.flyers.R
import f0.FragmentUtils
import androidx.core.net.toUri
import logging.logError
import org.json.JSONException
import com.dorderio.app.model.AdItem
import views.setImageRes
import views.setTextRes
import analytics.Analytics

/**
 * Recycler that mixes ad items into its list. Implementers must also be RecyclerFragment, because
 * the default methods cast to it.
 */
@JvmDefaultWithoutCompatibility
interface OurAdList<T> : Recycler<T> {

    fun indexOfItem(item: T): Int = items.indexOf(item)
    fun isAdPosition(position: Int): Boolean =
            getAdPositions() != null && getAdPositions()!!.contains(position) ||
                    items.elementAtOrNull(position)?.let { getAdOf(it) != null || it.adPosition >= 0 } == true
    fun showsAds(): Boolean = areAdsEnabled()

    fun getAdPositions(): IntArray? = null
    fun getAdInterval(): Int = adInterval()
    fun getFirstAdPosition(): Int = firstAdPosition()

    fun createAdItem(position: Int, item: AdItem): T?
    fun getAdOf(item: T): AdItem? = getAd(item)

    // The same settings under the names some lists give them; a list overrides one name of each.

    /** Same as [showsAds]: whether the list mixes ads into its items (yes unless the list says) */
    fun areAdsEnabled(): Boolean = true

    /** Same as [getAdInterval]: the items between two ads; 0 for a single ad */
    fun adInterval(): Int = 0

    /** Same as [getFirstAdPosition]: where the first ad goes */
    fun firstAdPosition(): Int = 0

    /** Same as [getAdOf]: the ad [item] carries; null for an item that is no ad */
    fun getAd(item: T): AdItem? = null

    /** The position an ad item was placed at ([createAdItem]); -1 for an item that is no ad */
    val T.adPosition: Int
        get() = -1

    /** Whether [viewType] is the view type of the ad rows (100, see [isAdPosition]) */
    fun isAdViewType(viewType: Int): Boolean = viewType == 100

    /** [items] with the ads mixed in ([insertAds]); [fromSetItems] when they replace the list's items */
    fun withAds(items: Collection<T>, fromSetItems: Boolean): Collection<T> = insertAds(items, fromSetItems)

    @Throws(JSONException::class)
    fun onEventMainThread(event: Event) = onAdEvent(event)

    /** The events about the ads ([onEventMainThread]), for a list that handles its other events itself */
    @Throws(JSONException::class)
    fun onAdEvent(event: Event) {
        if (event.command == "cmdNotifyProUnlocked") {
            with(this as RecyclerFragment<*>) {
                // Walk from the end so that removing does not shift the indices still to be removed
                val adIndices = (0 until items.size).reversed().filter { this@OurAdList.isAdPosition(it) }
                adIndices.forEach { this@OurAdList.remove(it) }
                updateList()
            }
        }
    }

    override fun insertAds(
        items: Collection<T>,
        fromSetItems: Boolean
    ): Collection<T> {
        if (items.isEmpty())
            return items

        return if (showsAds() && !shouldShowUpsell() && FragmentUtils.canShowAds(this as RecyclerFragment<*>)) {
            try {
                val mutableItems = items.toMutableList()

                @Suppress("UNCHECKED_CAST")
                val fragment = this as RecyclerFragment<T>
                val lastRealItem = if (fromSetItems) null else fragment.items.findLast { indexOfItem(it) > -1 }
                val adInterval = getAdInterval()

                // With no interval and items already present, the single ad at the first position
                // was placed earlier, so nothing is added.
                if (lastRealItem == null || adInterval > 0) {
                    var fromPosition = getFirstAdPosition()

                    if (adInterval > 0) {
                        // Ad positions count over the whole list, the new items start after the existing ones
                        val positionOffset: Int
                        if (lastRealItem != null) {
                            positionOffset = fragment.items.size
                            // Example: interval 4, last real item at index 9, 12 items shown.
                            // fromPosition is 14 and the offset is 12, so the ad lands at index 2
                            // of the new page.
                            fromPosition = indexOfItem(lastRealItem) + adInterval + 1
                        } else
                            positionOffset = 0

                        var position = if (fromPosition - positionOffset >= 0) fromPosition else 0
                        // The bound is inclusive so an ad can close the page. Each inserted ad
                        // grows mutableItems, which moves the bound with it.
                        while (position <= mutableItems.size + positionOffset) {
                            val item = nextAd(position)
                            if (item != null)
                                // Positions count over the whole list; subtracting positionOffset
                                // gives the index within the new items.
                                mutableItems.add(position - positionOffset, item)
                            // The step is interval + 1 because the ad takes a slot itself.
                            // Interval 4 gives ads at 0, 5 and 10.
                            position += adInterval + 1
                        }
                    } else if (fromPosition <= mutableItems.size) {
                        val item = nextAd(fromPosition)
                        if (item != null)
                            mutableItems.add(fromPosition, item)
                    }
                }

                mutableItems
            } catch (e: Throwable) {
                logError(Exception(addUserInfo("Our ads failed (fromSetItems $fromSetItems) for ${items.toJsonString()}"), e))
                items
            }
        } else
            items
    }

    /**
     * Rotates through Cache.folders, keeping the last index in prefs so rotation carries across
     * lists. The default of -1 makes the first ad index 0. The index wraps to 0 past the end. If
     * there is no cache, there is no ad and the index stays put.
     */
    private fun nextAd(position: Int): T? {
        val ads = Cache.folders ?: return null
        var i = prefs().getInt("prefsKeyLastAdIndex", -1) + 1
        if (i >= ads.size)
            i = 0
        prefs().putInt("prefsKeyLastAdIndex", i)
        return createAdItem(position, ads[i])
    }

    open class AdViewHolder<T>(
            list: OurAdList<T>,
            v: View
    ) : RecyclerViewHolder<T>(list, v, true) {
        private val ctaView: TextView = v.findViewById(R.id.bCta)
        private val titleView: TextView = v.findViewById(R.id.tvTitle)
        private val imageView: ImageView = v.findViewById(R.id.ivImage)
        var ad: AdItem? = null

        init {
            ctaView.setOnClickListener {
                // The "upgrade" ad opens the upgrade flow; other ads without a url do nothing on
                // click.
                ad?.let { ad ->
                    val url: String? = ad.url
                    if (ad.id == "upgrade") {
                        upgradeToDefault(recycler?.activity, "Try for free via ad")
                    } else if (url != null) {
                        Analytics.logEvent("App ad click", mapOf("id" to (ad.id ?: ad.name!!), "url" to url))
                        recycler?.activity?.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        }

        override fun bind(position: Int, item: T) {
            // Holders whose recycler is not an OurAdList, or items carrying no ad, are left
            // unbound.
            val fragment = recycler as? OurAdList<T> ?: return
            val ad = fragment.getAdOf(item) ?: return
            this.ad = ad

            ad.ctaText?.let { cta ->
                ctaView.isAllCaps = false
                ctaView.text = cta
            } ?: run {
                ctaView.isAllCaps = true
                ctaView.setTextRes(R.string.get_the_app)
            }

            titleView.text = ad.title

            val imageUrl = ad.imageUrl
            if (imageUrl != null) {
                recycler?.let {
                    // The image loads after layout. The position check drops the load if the
                    // holder was rebound meanwhile.
                    it.whenLaidOut {
                        if (position == this@AdViewHolder.currentPosition)
                            this@AdViewHolder.recycler?.loadImage(imageUrl, imageView, transform = {
                                it.withFailureResource(R.drawable.brandkit_no_comp).scaleInsideRecyclerItem(this)
                            })
                    }
                    return
                }
            }

            // Cancelling pending loads keeps a recycled holder from receiving an earlier ad's
            // image.
            if (ad.id == "dorderio") {
                recycler?.cancelImageLoad(imageView)
                imageView.setImageRes(R.drawable.icon_diamond_menu)
            } else {
                recycler?.cancelImageLoad(imageView)
                imageView.setImageRes(R.drawable.brandkit_no_comp)
            }
        }
    }
}
