/*
 * Runs the payment pull-out that licenses media assets before an export, on top of
 * LicensePaymentScreen, and reports every outcome as a posted Event rather than calling other
 * screens. On creation it reads the export flow and exit flag from the arguments, relabels the
 * order button for that flow, and wires the skip button to proceed without a license. When
 * licensing returns, onLicensed shows an error toast or refreshes the view, then pings the first
 * asset of each license on a background thread and posts a success or failure event on the UI
 * thread. Views are looked up through a per-id cache that onDestroyView empties, so later lookups
 * search the new layout.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Licenseable
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.runPingingCycleFor
import com.dorderio.app.utilities.toastCheckConnectionOrError as showCheckConnectionOrErrorToast
import com.dorderio.app.utilities.showCompanyAssets
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.view.Button
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.view.CardMultilineWidget
import common.ScreenId
import com.dorderio.app.model.BrandKitAsset
import extensions.withArguments as withArgs
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import ui.argTextId
import com.dorderio.core.util.toolbarActivity

class PullOutMediaLicensePayment : LicensePaymentScreen() {
    override val screen: ScreenId = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT

    /**
     * The initial value comes from the shared showCompanyAssets flag, and the setter writes
     * isCompany back to it, so the flag always follows the last context assigned here.
     */
    override var brandKitContext: BrandKitContext =
        if (showCompanyAssets) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS
        set(value) {
            field = value
            showCompanyAssets = value.isCompany
        }

    override val tilPaymentMethod: TextInputLayout? get() = getViewById(R.id.tilPaymentMethod) as TextInputLayout?
    override val etPaymentMethod: EditText? get() = getViewById(R.id.etPaymentMethod) as EditText?
    override val cardInput: CardMultilineWidget? get() = getViewById(R.id.cardInput) as CardMultilineWidget?

    override val bContext: TextView? get() = getViewById(R.id.bContext) as TextView?
    override val tvPrice: TextView? get() = getViewById(R.id.tvPrice) as TextView?
    override val bBuyCredit: TextView? get() = getViewById(R.id.bBuyCredit) as TextView?
    override val bOrder: TextView? get() = getViewById(R.id.bOrder) as TextView?
    override val tvAvailableCredits: TextView? get() = getViewById(R.id.tvAvailableCredits) as TextView?

    override val vListShadow: View? get() = getViewById(R.id.vListShadow)

    override val isOrderRequired: Boolean get() = false

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        (getViewById(R.id.liftOnScrollView) as NestedScrollView).isNestedScrollingEnabled = false

        // A missing argument yields the default -1, which getOrNull maps to null; null exportFlow
        // selects the argTextId label below and sends a null flow name in the skip event.
        exportFlow = arguments?.getInt("argExportFlow", -1)?.let { ExportFlow.values().getOrNull(it) }

        // Without the argument the screen is not part of an exit flow.
        exitFlow = arguments?.getBoolean("argExitFlow") ?: false

        if (exportFlow != null) {
            (getViewById(R.id.bOrder) as Button).setText(
                when (exportFlow!!) {
                    ExportFlow.SHARE -> R.string.buy_and_share
                    ExportFlow.DOWNLOAD -> R.string.buy_and_download
                    ExportFlow.CONVERT -> R.string.buy_and_convert
                    ExportFlow.PRINT -> R.string.buy_and_print
                    ExportFlow.SCHEDULE -> R.string.buy_and_schedule
                }
            )

            (getViewById(R.id.bSkip) as Button).setText(R.string.download_watermarked_draft)
        } else if (argTextId != 0L) {
            (getViewById(R.id.bOrder) as Button).setText(argTextId.toInt())
        }

        (getViewById(R.id.bSkip) as Button).setOnClickListener {
            // The picker is hidden before proceeding unlicensed; the flow name and exit flag let
            // the receiver continue the same export.
            Event("cmdHidePullOutPicker").post3(0L)

            Event("cmdProceedUnlicensed", exportFlow?.name, arg2 = exitFlow).post3(0L)
        }
    }

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
        assets: List<BrandKitAsset>,
        joParams: JSONObject,
        error: Boolean
    ) {
        // Read now, before the background work, so the success event carries the value current at
        // callback time.
        val licensed = this.licensed

        // With no activity nothing below runs except the picker hide at the end.
        getLifecycleActivity()?.let { activity ->
            Event("cmdOnLicensedPing", activity.hashCode()).post3(0L)

            if (error)
                // The toast is given both the newly returned assets and every asset licensed
                // earlier on this screen.
                activity.showCheckConnectionOrErrorToast(assets + previouslyLicensedAssets)
            else {
                onViewReady()
                // Assets accumulate only on success, so a failed call does not add them.
                previouslyLicensedAssets += assets
                // When payment is to be skipped, payment starts immediately after licensing.
                if (skipPayment)
                    startPayment()
            }

            activity.runAsync {
                // Three states: true keeps checking, false means a failure, and null means a ping
                // cycle returned no result, in which case neither event is posted.
                var trusted: Boolean? = true

                // Pings the first asset of each license, falling back to its long URL when the short one fails
                for (asset in assetsByLicenseId.values.asSequence().map(Collection<BrandKitAsset>::first)) {
                    // Once trusted is false or null the remaining assets are not pinged.
                    if (trusted == true) {
                        val shortUrl = asset.shortUrl(weakRef.get())

                        // A null or empty short URL leaves trusted at true, so that asset passes
                        // without any ping and its long URL is not tried.
                        if (shortUrl != null && shortUrl.isNotEmpty())
                            // The predicate tells the ping cycle whether the owning activity is
                            // still alive.
                            trusted = runPingingCycleFor(shortUrl) { owner, _ -> !owner.isFinishing && !owner.isDestroyed }

                        if (trusted == false) {
                            val longUrl = asset.longUrl

                            if (longUrl.isNotEmpty())
                                trusted = runPingingCycleFor(longUrl) { owner, _ -> !owner.isFinishing && !owner.isDestroyed }
                        }
                    }
                }

                // Example: two licenses, the first short URL pings true, the second fails but its
                // long URL pings true, so trusted ends true and cmdOnLicensed is posted.
                if (trusted == true) {
                    uiThread {
                        Event(
                            "cmdOnLicensed",
                            exportFlow?.name, arg1 = it.hashCode(), obj = licensed,
                            obj2 = assetsByLicenseId, arg2 = exitFlow
                        ).post3(0L)
                    }
                } else if (trusted == false) {
                    uiThread {
                        Event("cmdOnLicensedFail", it.hashCode()).post3(0L)
                    }
                }
            }
        }

        // Posted even when the fragment has no activity.
        if (error)
            Event("cmdHidePullOutPicker").post3(0L)
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Licenseable> =
        LicensePayment.ViewHolder(this, v)

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_licenseable_media

    /**
     * Opens the image viewer dialog with the clicked item serialized to JSON under argLicenseable.
     */
    override fun onItemClick(v: View, position: Int) {
        toolbarActivity?.let { activity ->
            val fragment = DialogScreen.IMAGE_VIEWER.create()
            fragment.withArgs(
                Pair(
                    "argLicenseable",
                    items[position].toJsonString()
                )
            )
            activity.showDialogFragmentDefaults(fragment)
        }
    }

    private var exportFlow: ExportFlow? = null
    private var exitFlow = false

    override val layoutId: Int get() = R.layout.fragment_pull_out_media_license_payment

    /**
     * getOrPut treats a null entry as absent, so an id that found no view is searched again on the
     * next call.
     */
    private var viewCache = mutableMapOf<Int, View?>()
    
    override fun getViewById(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById(id) }
    
    override fun clearViewCache() { viewCache.clear() }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after the base teardown so the next view does not get views from the destroyed
        // layout.
        clearViewCache()
    }
}
