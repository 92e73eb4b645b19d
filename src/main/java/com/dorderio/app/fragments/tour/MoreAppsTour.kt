/*
 * Shows a tour page that advertises another app, using an ad read from the fragment arguments, or
 * promotes Dorderio when there is no ad or isWattApp is set. onCreate must fill the lateinit ad
 * before layoutId or initContent read it. layoutId and initContent use the same test, so the
 * chosen layout and the views bound to it match. Share clicks, download clicks and ad views go to
 * Analytics.
 */
package com.dorderio.app.fragments.tour

import android.content.Intent
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isWattApp
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.shareInvite
import com.dorderio.app.utilities.shareText
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.intoWithTagCallback
import com.dorderio.core.util.loadAsap
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_tour_more_apps_ad.*
import helpers.fromHtml as parseHtml
import androidx.core.net.toUri
import logging.logException
import com.dorderio.app.model.AdItem
import analytics.Analytics

class MoreAppsTour : TourPage() {
    /**
     * The test needs either id or package_ to be non-null.
     */
    override val layoutId: Int
        get() = if (!isWattApp && (ad.id ?: ad.package_) != null)
            R.layout.fragment_tour_more_apps_ad
        else
            R.layout.fragment_tour_more_apps

    override val fallbackLayoutId: Int
        get() = R.layout.fragment_fallback

    override val screen get() = Screen.TOUR_MORE_APPS
    override val title get() = "More Apps"

    private lateinit var ad: AdItem

    class AdTypeToken : TypeToken<AdItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Missing arguments or a null result fall back to an empty AdItem, so ad is always set
         * after onCreate.
         */
        ad = arguments?.getDeserialized("item", AdTypeToken()) ?: AdItem()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        if (isWattApp || (ad.id ?: ad.package_) == null) {
            // No ad to show, promote Dorderio instead
            bShare.setOnClickListener {
                activity?.shareInvite(App.DORDERIO)
            }

            bDownload.setOnClickListener {
                activity?.openAppInStore(App.DORDERIO.store)
            }
        } else {
            tvTitle.text = ad.title
            tvDescription.text = ad.description
            tvAppName.text = ad.name
            tvCaption.text = ad.textReview

            // The layout's own button label stays unless the ad supplies one.
            val cta = ad.textCta
            if (cta != null)
                bDownload.text = cta

            loadAsap(ad.urlBackground).fit().centerCrop().into(ivImage)

            // ivAppLogo is loaded only when the callback reports true, and only if that view
            // exists.
            loadAsap(ad.logo).fit().centerInside().intoWithTagCallback(ivIcon, this) { itemTagIsNow ->
                if (itemTagIsNow)
                    ivAppLogo?.let { loadAsap(ad.logo).into(it) }
            }

            bShare.setOnClickListener {
                // The !! holds here because this branch runs only when id or package_ is non-null.
                val itemId = ad.id ?: ad.package_!!
                Analytics.share(itemId, "more_apps")

                try {
                    val app = ad.app

                    // These three apps use the invite share. Other apps get HTML text joined with
                    // <br/>: urlShare cut at its first '?', else the app's store link or a Play
                    // Store URL built from package_, plus an iOS line when packageIos is set.
                    if (app == App.DORDERIO || app == App.PDF_EDITOR || app == App.PDF_EDITOR_PRO) {
                        activity?.shareInvite(app)
                    }
                    else
                        activity?.shareText(ad.title!!, "${ad.description!!}<br/><br/>${ad.urlShare?.substringBefore('?') ?: "Android: ${app?.googlePlayStore ?: "https://play.google.com/store/apps/details?id=${ad.package_}"}${ad.packageIos?.let { "<br/>iOS: https://itunes.apple.com/au/app/id$it" }.orEmpty()}"}".parseHtml()!!)
                } catch (e: Throwable) {
                    // Any failure, including a null title or description hitting !!, is logged and
                    // shown in a dialog.
                    logException(6, e)
                    activity?.showContactErrorDialog(throwable = e)
                }
            }

            bDownload.setOnClickListener {
                // Without a download URL the click does nothing, not even tracking.
                val url = ad.urlDownload ?: return@setOnClickListener

                Analytics.track("App ad click", mapOf(
                    "id" to (ad.id ?: ad.package_!!),
                    "url" to url
                ))

                startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        // This fires each time the page becomes visible and does not check isWattApp.
        if (visible)
            (ad.id ?: ad.package_)?.let { itemId ->
                Analytics.track("App ad view", mapOf("id" to itemId))
            }
    }
}
