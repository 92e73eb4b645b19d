/*
 * Shows the media items a user is licensing, with a header image, description, price and, when
 * there are several items, a list to pick from, on top of the payment handling inherited from
 * LicensePaymentActivity. onCreate reads the brand-kit context and picking flow from the intent
 * before the base class builds anything. Window insets, the laid-out coordinator size and the
 * image's own height feed shared fields that keep llContent tall enough below the image. showItem
 * loads a cached thumbnail first and then chains into a larger version. After a brand-kit
 * selection, onAssetsLoaded posts the loaded assets as an event.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.GravityCompat

import com.dorderio.app.model.BrandKitAsset

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.calcAspectFitSize
import com.dorderio.app.utilities.createBitmapDrawableWithoutColor
import com.dorderio.app.utilities.reformatUploadedUrl
import com.dorderio.app.utilities.showCompanyAssets
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.fetch
import com.dorderio.core.util.intoWithTagCallback
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.view.scrimOffset
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.NetworkPolicy
import com.stripe.android.view.CardMultilineWidget

import kotlinx.android.synthetic.main.activity_media_license_payment.*
import kotlinx.android.synthetic.main.activity_media_license_payment.bBuyCredit as bBuyCredit_
import kotlinx.android.synthetic.main.activity_media_license_payment.bContext as bContext_
import kotlinx.android.synthetic.main.activity_media_license_payment.bOrder as bOrder_
import kotlinx.android.synthetic.main.activity_media_license_payment.cardInput as cardInput_
import kotlinx.android.synthetic.main.activity_media_license_payment.etPaymentMethod as etPaymentMethod_
import kotlinx.android.synthetic.main.activity_media_license_payment.tilPaymentMethod as tilPaymentMethod_
import kotlinx.android.synthetic.main.activity_media_license_payment.tvAvailableCredits as tvAvailableCredits_
import kotlinx.android.synthetic.main.activity_media_license_payment.tvPrice as tvPrice_

import kotlin.math.max

import logging.logException

import org.json.JSONObject

import ui.doOnApplyInsets as onApplyWindowInsets

class MediaLicensePaymentActivity : LicensePaymentActivity() {

    override val layoutResId get() = R.layout.activity_media_license_payment

    override fun getItemLayoutId(viewType: Int) = R.layout.item_licenseable_media

    /**
     * Non-null only when the intent carried a valid ordinal. While it is set, the brandKitContext
     * setter leaves showCompanyAssets untouched.
     */
    var intentBrandKitContext: BrandKitContext? = null
    var mediaPickingFlow: MediaPickingFlow? = null
    /**
     * These four fields are written by the insets callback and the layout callbacks and read by
     * each other. containerHeight stays 0 until the coordinator has been laid out.
     */
    var systemWindowInsetTop = 0
    var systemWindowInsetBottom = 0
    var containerHeight = 0
    var imageBottom = 0

    override var brandKitContext = BrandKitContext.defaultContext()
        set(value) {
            field = value

            // The assignment in onCreate happens only when intentBrandKitContext is already set,
            // so a context taken from the intent never changes showCompanyAssets here.
            if (intentBrandKitContext == null)
                showCompanyAssets = value.isCompany
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra gives -1, and getOrNull turns that, or any out-of-range ordinal, into
        // null instead of throwing.
        intentBrandKitContext = BrandKitContext.values().getOrNull(intent.getIntExtra("argBrandKitContext", -1))

        if (intentBrandKitContext != null)
            brandKitContext = intentBrandKitContext!!

        if (intent.hasExtra("argMediaPickingFlow"))
            // valueOf throws if the string is not a MediaPickingFlow constant name.
            mediaPickingFlow = MediaPickingFlow.valueOf(intent.getStringExtra("argMediaPickingFlow")!!)

        // Called last so the base class already sees the brand-kit context and picking flow.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // finish() does not return early, so the rest of this method still runs. The firstOrNull
        // below copes with an empty list.
        if (items.isEmpty())
            finish()

        ivImage.transitionName = intent.getStringExtra("argTransitionName") ?: items.firstOrNull()?.licenseId

        // Starting value until the image is laid out and updateContentHeight replaces it.
        imageBottom = ToolbarActivity.actionBarHeight

        // The negative top margin pulls the image up under the status bar. Example: container
        // 1800, imageBottom 400 and bottom inset 48 give a minimum height of 1352.
        sv.onApplyWindowInsets { insets ->
            systemWindowInsetTop = insets.systemWindowInsetTop
            systemWindowInsetBottom = insets.systemWindowInsetBottom

            (ivImage.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -systemWindowInsetTop
            ivImage.requestLayout()

            scrimOffset = systemWindowInsetTop

            // Skipped until the coordinator has reported its height, because a 0 height would give
            // a negative minimum.
            if (containerHeight > 0)
                llContent.minimumHeight = containerHeight - imageBottom - systemWindowInsetBottom
        }

        // A single item shows its own description and price. With several items the list takes
        // over and those two views are hidden.
        if (items.size < 2)
            recyclerView.visibility = View.GONE
        else {
            tvDescription.visibility = View.GONE
            tvProductPrice.visibility = View.GONE
        }

        focusedItem?.let { showItem(it) }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Licenseable> = LicensePayment.ViewHolder(this, v)

    override fun onItemClick(v: View, position: Int) {
        // Cleared before switching items. updateContentHeight sets it back to true once the new
        // item's layout pass is scheduled.
        configurationChanging = false
        val item = items[position]

        if (focusedItem != item) {
            showItem(item)
            invalidateOptionsMenu()
        }
    }

    override fun updateLicense(licenseId: String) {
        super.updateLicense(licenseId)

        // If the refreshed license belongs to the item on screen, the view falls back to the first
        // item.
        if (focusedItem?.licenseId == licenseId && items.isNotEmpty())
            showItem(items.first())
    }

    override fun onAssetsLoaded(assetsByLicenseId: Map<String, Collection<BrandKitAsset>>, assets: List<BrandKitAsset>, joParams: JSONObject, brandKitSelected: Boolean) {
        super.onAssetsLoaded(assetsByLicenseId, assets, joParams, brandKitSelected)

        if (brandKitSelected) {
            // Any throw in building or posting the event is caught here. That includes a missing
            // map key from getValue, an empty licenseables list or a null licenseId. It is logged
            // and then shown as a toast.
            val error = try {
                Event(
                    "cmdBrandKitElementSelected",
                    asset = assetsByLicenseId.getValue(licenseables.first().licenseId!!).toList(),
                    brandKitContext = intentBrandKitContext,
                    param = mediaPickingFlow
                ).post(500)
                null
            } catch (t: Throwable) {
                logException(6, t)
                t
            }

            if (error != null)
                toastRequestProcessingError()
        }
    }

    /**
     * Each call captures its own item, so the nested loaders check focusedItem == item and drop
     * results that arrive after the user picked another item.
     */
    fun showItem(item: Licenseable) {
        focusedItem = item

        tvDescription.text = item.description
        // Copies whatever the shared price view shows at the moment of the call.
        tvProductPrice.text = tvPrice_.text

        // Captured by the nested functions and set in the coordinator layout callback before any
        // image load starts.
        var coordinatorWidth = 0

        // After the image is laid out, imageBottom is its height, but never less than the top
        // inset plus the action bar. Example: image 300, inset 60 and bar 168 give max(300, 228) =
        // 300.
        fun updateContentHeight(contentContext: MediaLicensePaymentActivity, updateMinHeight: Boolean) {
            if (updateMinHeight && contentContext.focusedItem == item) {
                contentContext.configurationChanging = true

                contentContext.ivImage.onLaidOut {
                    contentContext.imageBottom = max(height, contentContext.systemWindowInsetTop + ToolbarActivity.actionBarHeight)

                    contentContext.llContent.minimumHeight = contentContext.containerHeight - contentContext.imageBottom - contentContext.systemWindowInsetBottom
                }
            }
        }

        // Second stage, reached from the thumbnail callback. It prefers the best large version's
        // size and URL. Otherwise it uses the thumbnail size and the item URL reformatted with
        // "/web/" on tablets and "/tab/" elsewhere.
        fun updateContentHeightAndLoadLargerVersion(contentContext: MediaLicensePaymentActivity, updateMinHeight: Boolean) {
            if (contentContext.focusedItem == item) {
                updateContentHeight(contentContext, updateMinHeight)

                val bestVersion = item.getBestLargeVersion()
                val largeSize = bestVersion?.size ?: item.thumbSize
                // The target box is the coordinator width by three quarters of the container
                // height, and the image is fitted inside it.
                val iv = largeSize?.calcAspectFitSize(Size(coordinatorWidth, contentContext.containerHeight * 3 / 4))
                val url = bestVersion?.url
                    ?: item.url?.reformatUploadedUrl(if (contentContext.isTablet) "/web/" else "/tab/")

                // When the size is known the image is decoded directly. With updateMinHeight the
                // current thumbnail stays as placeholder so nothing flickers. Otherwise a blank
                // drawable of the target size is used.
                if (iv != null && iv.w > 0f && iv.h > 0f) {
                    loadAsap(url)
                        .withPlaceholder(
                            if (updateMinHeight)
                                contentContext.ivImage.drawable
                            else
                                this.createBitmapDrawableWithoutColor(iv)
                        )
                        .resizeTo(iv.w, iv.h)
                        .centerCrop(Gravity.TOP or GravityCompat.START)
                        .intoWithTagCallback(contentContext.ivImage, contentContext, ::updateContentHeight)

                    return
                }

                // With no usable size, the bitmap is fetched first just to measure it and is then
                // loaded again at the fitted size.
                loadAsap(url).fetch(this) { contentContext, bm ->
                    if (bm != null) {
                        val cs = Size(coordinatorWidth, contentContext.containerHeight * 3 / 4)
                        val s = item?.let {
                            // The longer side is kept and the shorter one cut to 4/5. Example:
                            // 1000×800 becomes 1000×640, and 800×1000 becomes 640×1000.
                            if (bm.height > bm.width)
                                Size(bm.width * 4 / 5, bm.height)
                            else
                                Size(bm.width, bm.height * 4 / 5)
                        } ?: Size(bm.width, bm.height)
                        val iv = s.calcAspectFitSize(cs)

                        loadAsap(url)
                            .withPlaceholder(
                                if (updateMinHeight)
                                    contentContext.ivImage.drawable
                                else
                                    contentContext.createBitmapDrawableWithoutColor(iv)
                            )
                            .resizeTo(iv.w, iv.h)
                            .centerCrop(Gravity.TOP or GravityCompat.START)
                            .intoWithTagCallback(contentContext.ivImage, contentContext, ::updateContentHeight)
                    }
                }
            }
        }

        // Everything below waits for real coordinator dimensions, because each size computation
        // divides the container height.
        coordinatorLayout?.onLaidOut {
            coordinatorWidth = width
            containerHeight = height

            llContent.minimumHeight = containerHeight - imageBottom - systemWindowInsetBottom

            // Sets configurationChanging and hooks the image's next layout so imageBottom and the
            // minimum height follow the real image.
            updateContentHeight(this@MediaLicensePaymentActivity, true)

            val largeSize = item.thumbSize
            val iv = largeSize?.calcAspectFitSize(Size(coordinatorWidth, containerHeight * 3 / 4))
            val url = item.thumbUrl
                ?: item.getBestThumbVersion(isTablet)?.url

            if (iv != null && iv.w > 0f && iv.h > 0f) {
                // OFFLINE limits this first pass to a cached thumbnail. Its completion callback
                // then starts the larger-version load.
                loadAsap(url)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .withPlaceholder(this@MediaLicensePaymentActivity.createBitmapDrawableWithoutColor(iv))
                    .resizeTo(iv.w, iv.h)
                    .centerCrop(Gravity.TOP or GravityCompat.START)
                    .intoWithTagCallback(ivImage, this@MediaLicensePaymentActivity, ::updateContentHeightAndLoadLargerVersion)

                return@onLaidOut
            }

            // Same measure-then-load path as above, still offline. If no bitmap comes back, the
            // larger version is requested at once without touching the minimum height.
            loadAsap(url).fetch(this@MediaLicensePaymentActivity) { contentContext, bm ->
                if (bm != null) {
                    val cs = Size(coordinatorWidth, contentContext.containerHeight * 3 / 4)
                    val s = item?.let {
                        if (bm.height > bm.width)
                            Size(bm.width * 4 / 5, bm.height)
                        else
                            Size(bm.width, bm.height * 4 / 5)
                    } ?: Size(bm.width, bm.height)
                    val iv = s.calcAspectFitSize(cs)

                    loadAsap(url)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .withPlaceholder(contentContext.createBitmapDrawableWithoutColor(iv))
                        .resizeTo(iv.w, iv.h)
                        .centerCrop(Gravity.TOP or GravityCompat.START)
                        .intoWithTagCallback(contentContext.ivImage, this@MediaLicensePaymentActivity, ::updateContentHeightAndLoadLargerVersion)
                } else
                    updateContentHeightAndLoadLargerVersion(contentContext, false)
            }
        }
    }

    /**
     * These getters hand the synthetic views, imported under aliased names, to the base class,
     * which declares them abstractly.
     */
    override val etPaymentMethod: EditText get() = etPaymentMethod_
    override val tilPaymentMethod: TextInputLayout get() = tilPaymentMethod_
    override val bContext: TextView get() = bContext_
    override val tvPrice: TextView get() = tvPrice_
    override val tvAvailableCredits: TextView get() = tvAvailableCredits_
    override val bBuyCredit: TextView get() = bBuyCredit_
    override val bOrder: TextView get() = bOrder_
    override val cardInput: CardMultilineWidget get() = cardInput_
}
