/*
 * Shows a screen where the user can spend credits to unlock a paid image, a premium template, a
 * PDF project or an import, or can go on to upgrade or buy more credit. onCreate copies the intent
 * extras into the fields before calling the base class. onCreateView then picks a preview image
 * and a sales message based on which of licenseable, template, project and pdfFlow are set, and
 * wires up the upgrade and buy buttons. refresh draws the credit count and the use-credit button,
 * and runs again whenever onEventMainThread gets a credit-change event. Using credit rechecks the
 * balance, posts an event naming what was unlocked and closes the screen; closing without using it
 * posts a cancel event for the item.
 */
package com.dorderio.app.activity

import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import resources.displayMetrics
import resources.dp as dpToPx
import helpers.findActivity as getActivity
import resources.color as getColorRes
import resources.getString as getFormattedString
import common.getInt
import resources.quantityString as getPluralString
import resources.getString as getStringRes
import common.defaultPrefs as prefs
import com.dorderio.core.util.setVisibleOrGone as setVisible
import com.dorderio.core.util.setVisibleOrGone
import resources.toHexColor
import com.dorderio.app.DrawerItem
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.network.reportCloudFrontFallback
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.buyCreditsTo
import com.dorderio.app.utilities.calcAspectFitSize
import com.dorderio.app.utilities.createBitmapDrawableWithoutColor
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.model.TemplateInfo.Companion.sizePath as getAspectRatioPath
import com.dorderio.app.model.imageUrl
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasPdfFeatureAccess
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.urlToThumb as reformatUploadedUrl
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.app.utilities.upgradeTo
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.fetchOn as fetch
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.intoSelfWithCallback
import com.dorderio.core.util.intoWithTagCallback
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.scaleInsideScreen
import com.dorderio.core.util.failure as withFailureDrawable
import com.dorderio.flyers.R
import de.greenrobot.event.EventBus
import helpers.fromHtml
import kotlinx.android.synthetic.main.activity_available_credit.*
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.TemplateInfo
import config.AddressRules
import analytics.Analytics
import common.CornerTransformation
import y1.BroadcastHelper

class AvailableCreditActivity : ToolbarActivity() {
    override val layoutResId = R.layout.activity_available_credit

    override val toolbarIconColor: Int
        get() = getColorRes(this, R.color.iconActive)

    override val toolbarTitleColor: Int
        get() = getColorRes(this, R.color.iconActive)

    /**
     * Balance read from preferences in onCreate. It is later replaced by preference reads on
     * credit-change events and by the value fetched when the use button is tapped.
     */
    var credit = 0

    /**
     * Cost of this unlock; it stays 1 unless the intent carries argRequiredCredit. The use button
     * is only shown when credit is at least this.
     */
    var requiredCredit = 1

    /**
     * When set, this wins over every computed preview address. It also stops the fallback retry,
     * which only runs while this is null.
     */
    var previewUrl: String? = null

    var template: TemplateInfo? = null

    var layoutFormat: CachedAccount? = null

    var project: Project? = null

    var licenseable: Licenseable? = null

    /**
     * Zero means no caller item. Any other value is echoed back in the posted credit events and
     * makes finish report a cancellation.
     */
    var itemIndex = 0

    /**
     * Set just before the finish call that follows a successful spend, so that finish does not
     * also post the cancel event.
     */
    var creditUsed = false

    var pdfFlow = false

    /**
     * -1 means no page was given. Preview sizing then uses the project's first page, restricted
     * template pages resolve to null so the whole template's image is used, and the spend event
     * carries the whole project.
     */
    var pageIndex = -1

    /**
     * Kotlin binds && tighter than ||. So this is true whenever a licenseable is present, or when
     * neither template nor project is set, Pro Plus is not active and the PDF or premium access
     * check passes.
     */
    val isShutterstockFlow: Boolean
        get() = licenseable != null || template == null && project == null && !isProPlusActive && hasPdfFeatureAccess

    override fun finish() {
        super.finish()

        // A successful spend sets creditUsed before calling finish. So the cancel event only goes
        // out when the screen closes any other way and an item index was passed.
        if (!creditUsed && itemIndex != 0)
            Event("cmdUseCreditCancelled", itemIndex).post(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // All fields are filled in before super.onCreate, so they are already set while the base
        // class is created.
        credit = prefs().getInt("prefsKeyCredit")

        if (intent.hasExtra("argRequiredCredit"))
            requiredCredit = intent.getIntExtra("argRequiredCredit", requiredCredit)

        previewUrl = intent.getStringExtra("argPreviewUrl")

        intent.getStringExtra("argTemplate")?.let {
            // Only strings that look like a JSON object are parsed. The restricted type is tried
            // first, and the plain TemplateInfo is used if that yields null.
            if (it.startsWith('{') && it.endsWith('}'))
                template = it.deserializeWithDefaults<RestrictedTemplate>() ?: it.deserializeWithDefaults<TemplateInfo>()
        }

        if (intent.hasExtra("argLayoutFormat"))
            layoutFormat = intent.extras?.getDeserialized<CachedAccount>("argLayoutFormat")

        if (intent.hasExtra("argProject"))
            project = intent.extras?.getDeserialized<Project>("argProject")

        if (intent.hasExtra("argLicenseable"))
            licenseable = intent.extras?.getDeserialized<Licenseable>("argLicenseable")

        pageIndex = intent.getIntExtra("index", pageIndex)
        itemIndex = intent.getIntExtra("item", itemIndex)
        pdfFlow = intent.getBooleanExtra("argPdfFlow", false)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Local copies let the null checks below smart-cast, since the fields are mutable
        // properties.
        val template = template
        val project = project

        toolbar?.setVisible()

        llTopHalf.setVisibleOrGone(true, false)

        llBottomHalf.setVisibleOrGone(true)

        val licenseFlow = isShutterstockFlow

        // The licensing flow starts with a bundled sample image, which the licenseable's own
        // thumbnail may replace later.
        if (licenseFlow)
            loadResource(R.drawable.example_image)
                .transform(CornerTransformation(dpToPx(1)))
                .into(ivPreview)

        if (template != null || project != null || licenseable != null) {
            ivPreview.visibility = View.VISIBLE

            // A pageIndex of -1 is clamped to 0 here, so a project preview falls back to its first
            // page.
            val page = project?.pages?.get(Math.max(pageIndex, 0))
            // Source size is taken from the licenseable thumbnail first, then the layout format,
            // then the project page. w and h default to 0 when none is known.
            val width = licenseable?.thumbSize?.width?.toDouble() ?: layoutFormat?.width?.toDouble() ?: page?.width
            val height = licenseable?.thumbSize?.height?.toDouble() ?: layoutFormat?.height?.toDouble() ?: page?.height
            var w = width?.toInt() ?: 0
            var h = height?.toInt() ?: 0

            // Loading waits for layout so that the view's pixel size is known for resizing.
            ivPreview.onLaidOut {
                visibility = View.VISIBLE

                val wPx = this.width
                val hPx = this.height
                // Address priority: the explicit previewUrl, the licenseable thumbnail, the given
                // page of a restricted template, the whole template, then the project page with a
                // size path built from width and height.
                val url = previewUrl
                    ?: licenseable?.thumbUrl
                    ?: (template as? RestrictedTemplate)?.let { restrictedTemplate ->
                        restrictedTemplate.pages.getOrNull(pageIndex)?.imageUrl(restrictedTemplate, width, height, false)
                    }
                    ?: template?.imageUrl(width, height, false)
                    ?: page?.imageUrl(getAspectRatioPath(width, height))

                var creator = loadPath(url).transform(CornerTransformation(dpToPx(1)))

                // Landscape sources fit to the view width and all others to its height; if the
                // view has no size, the image is scaled to the screen. For w=1200, h=800 and a 600
                // px wide view, this resizes to 600 wide and leaves the height free to keep the
                // ratio.
                when {
                    wPx > 0 && w > h -> creator.resize(wPx, 0)
                    hPx > 0 -> creator.resize(0, hPx)
                    else -> creator.scaleInsideScreen()
                }

                // Only template previews get an error drawable and the host fallback. Other
                // previews handle failure in the callback below.
                if (template != null) {
                    creator = creator.error(
                        if (licenseFlow)
                            R.drawable.example_image
                        else
                            R.drawable.example_template
                    )

                    creator.intoSelfWithCallback(this) { success ->
                        visibility = View.VISIBLE

                        // Retry from the fallback address when one of the known hosts failed to serve the preview
                        val fallbackUrl = if (!success && AddressRules.hosts.values.any { url?.contains(it) == true }) {
                            // The fallback address is the same template or page image requested
                            // with the last argument true. An explicit previewUrl never gets one.
                            if (previewUrl == null) {
                                val restrictedTemplate = template as? RestrictedTemplate
                                if (restrictedTemplate != null)
                                    restrictedTemplate.pages.getOrNull(pageIndex)?.imageUrl(restrictedTemplate, width, height, true)
                                        ?: template.imageUrl(width, height, true)
                                else template.imageUrl(width, height, true)
                            } else null
                        } else null

                        // The retry uses the same corner, sizing and error settings as the first
                        // load.
                        if (fallbackUrl != null) {
                            var creatorError = loadPath(fallbackUrl)
                                .transform(CornerTransformation(dpToPx(1)))

                            when {
                                wPx > 0 && w > h -> creatorError.resize(wPx, 0)
                                hPx > 0 -> creatorError.resize(0, hPx)
                                else -> creatorError.scaleInsideScreen()
                            }

                            creatorError = creatorError.error(
                                if (licenseFlow)
                                    R.drawable.example_image
                                else
                                    R.drawable.example_template
                            )

                            // A successful retry reports the original address together with the
                            // fallback address that worked.
                            creatorError.intoWithTagCallback(this, context) { success ->
                                if (url != null && success)
                                    reportCloudFrontFallback(url, fallbackUrl)
                            }
                        }
                    }
                } else {
                    // The outcome of the non-template load decides whether the image view or the
                    // placeholder layout is shown.
                    creator.intoWithTagCallback(this, context?.getActivity() as? AvailableCreditActivity) { success ->
                        if (success) {
                            this@onLaidOut.visibility = View.VISIBLE

                            // After the thumbnail shows, a licenseable gets a second load. That
                            // load uses its best large version, or its own url rewritten by
                            // reformatUploadedUrl, with w and h updated from that version's size
                            // or the thumbnail size.
                            if (licenseable != null) {
                                val bestLargeVersion = licenseable?.getBestLargeVersion()
                                val size = bestLargeVersion?.size ?: licenseable?.thumbSize

                                if (size != null) {
                                    w = size.width.toInt()
                                    h = size.height.toInt()
                                }

                                val url = bestLargeVersion?.url
                                    ?: licenseable?.url?.reformatUploadedUrl("/tab/")
                                creator = loadPath(url).transform(CornerTransformation(dpToPx(1)))

                                // With a known size the image loads directly, cropped from the
                                // top-left and fitted to width when wider than tall, else to
                                // height. This callback only runs on success, so the thumbnail
                                // already shown serves as the failure drawable.
                                if (w > 0 && h > 0) {
                                    val failureCreator = loadPath(url)
                                        .withFailureDrawable(
                                            if (success) ivPreview?.drawable else createBitmapDrawableWithoutColor(
                                                Size(w, h)
                                            )
                                        )
                                        .centerCrop(Gravity.TOP or Gravity.START)

                                    if (w > h)
                                        failureCreator.resize(wPx, 0)
                                    else
                                        failureCreator.resize(0, hPx)

                                    ivPreview?.let { failureCreator.into(it) }
                                } else loadPath(url).fetch(this) { bitmap ->
                                    if (bitmap != null) {
                                        // Without a known size, the bitmap is fetched first to
                                        // learn its dimensions.
                                        val wh = Size(ivPreview.width, ivPreview.height)
                                        // For a licenseable the longer side is cut to four fifths:
                                        // a 1000 x 1500 bitmap becomes 800 x 1500, and a 1500 x
                                        // 1000 one becomes 1500 x 800.
                                        val original =
                                            if (licenseable != null) {
                                                if (bitmap.height > bitmap.width)
                                                    Size(bitmap.width * 4 / 5, bitmap.height)
                                                else
                                                    Size(bitmap.width, bitmap.height * 4 / 5)
                                            } else Size(bitmap.width, bitmap.height)

                                        // The trimmed size is fitted into the view's size. The
                                        // result is used both for the resize and for the blank
                                        // failure drawable.
                                        val scaleSize = original.calcAspectFitSize(wh)

                                        val failureCreator = loadPath(url)
                                            .withFailureDrawable(
                                                if (success) ivPreview?.drawable else createBitmapDrawableWithoutColor(
                                                    scaleSize
                                                )
                                            )
                                            .resizeTo(scaleSize.width, scaleSize.height)
                                            .centerCrop(Gravity.TOP or Gravity.START)
                                        ivPreview?.let { failureCreator.into(it) }
                                    }
                                }
                            }
                        } else {
                            // A failed load hides the image and shows the placeholder layout
                            // instead.
                            this@onLaidOut.visibility = View.GONE
                            clPreview.visibility = View.VISIBLE
                        }
                    }
                }
            }
        } else if (pdfFlow) clPreview.visibility = View.VISIBLE
        else ivPreview.visibility = View.VISIBLE

        // Trial length in days, 14 when the preference is absent. In the template case a value of
        // 0 or less switches to the plain unlock text, and exactly 0 marks the upgrade as the
        // flagship variant.
        val trial = prefs().getInt("annualFreeTrial", 14)

        if (licenseFlow) {
            // The count of millions of images comes from the remote config. A missing config or
            // key gives 0, which selects the generic text.
            val pro = Dorderio.config?.optJSONObject("shutterstock")?.optInt("million_images_included_in_pro_plus") ?: 0

            if (pro > 0)
                tvMessage.text = getPluralString(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, pro)
            else
                tvMessage.setText(R.string.unlimited_access_to_over_x_shutterstock_images)
        } else if (project?.isPdf == true || isPdfFlavor || pdfFlow) {
            // A PDF project takes precedence. Otherwise, the PDF flavor or flow text depends on
            // whether a template was passed.
            when {
                project?.isPdf == true -> tvMessage.setText(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads)
                isPdfFlavor || pdfFlow -> if (template != null)
                    tvMessage.setText(R.string.edit_pdfs_and_unlock_all_templates_with_no_limitations)
                else tvMessage.setText(R.string.import_and_edit_pdfs_with_no_limitations)
            }
        } else if (trial > 0) tvMessage.text = getPluralString(
            R.plurals.p_unlock_all_templates_for_d_days, trial
        ) else tvMessage.setText(R.string.unlock_all_templates)

        // Landscape screens at 320 dpi or less get a smaller message text.
        if (isLandscape && displayMetrics.densityDpi <= 320)
            tvMessage.textSize = 16f

        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        llUpgrade.setVisible()

        llUpgrade.setOnClickListener {
            val message =
                if (licenseable != null) "Find out more to use paid ${licenseable?.contentType?.lowerCaseLocaleIndependent() ?: "image"}"
                else if (template != null) "Find out more to pick premium template"
                else if (project?.isPdf == true) if (project != null) "Find out more to download PDF" else "Find out more to import PDF"
                else "Find out more"

            // Passed to upgradeTo along with the message and licenseFlow. It is true in the
            // licensing flow, in any of the PDF cases, or when the trial preference is exactly 0.
            val isAndroidxFlagship = licenseFlow || this.project?.isPdf == true || isPdfFlavor || pdfFlow ||
                    trial == 0

            upgradeTo(message, isAndroidxFlagship, licenseFlow)
        }

        bBuyCredit.setOnClickListener {
            // Taps are ignored while a credit fetch is in progress.
            if (progressVisibility == View.VISIBLE) return@setOnClickListener

            // The label names what the credits are wanted for and is handed to buyCreditsTo.
            val message = if (licenseable != null) "Use paid ${licenseable?.contentType?.lowerCaseLocaleIndependent() ?: "image"}"
            else if (template != null) "Pick premium template"
            else if (project?.isPdf == true) if (project != null) "Download PDF" else "Import PDF"
            else "More credit"

            buyCreditsTo(message)
        }

        refresh()
    }

    /**
     * Named in greenrobot EventBus's main-thread handler style. Unlocking Pro closes the screen, a
     * credit change reloads the balance and redraws, and the start of a fetch shows the progress
     * view.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                finish()
            }
            "cmdNotifyCreditChanged" -> {
                credit = prefs().getInt("prefsKeyCredit")
                refresh()
                setProgressVisibility(View.GONE)
            }
            "cmdNotifyFetchingCredit" -> setProgressVisibility(View.VISIBLE)
        }
    }

    /**
     * Can run more than once, so it resets gravity and visibility before choosing texts.
     */
    fun refresh() {
        tvDisclaimer.gravity = Gravity.CENTER
        tvDescription.gravity = Gravity.CENTER
        tvDescription.visibility = View.VISIBLE

        // The block sets the description and, in some cases, the disclaimer as a side effect.
        // Where the disclaimer is enough, it returns an empty description and hides that view.
        tvDescription.text = run {
            val template = template
            val project = project

            if (licenseable != null)
                getPluralString(R.plurals.p_unlocking_this_image_forever_will_use_d_credits, requiredCredit)
            else if (isShutterstockFlow) {
                tvDisclaimer.setText(R.string.most_images_use_1_credit)
                tvDisclaimer.visibility = View.VISIBLE
                tvDescription.visibility = View.GONE
                ""
            } else if (((template as? RestrictedTemplate)?.pages?.size ?: 0) > 1)
                // A restricted template with more than one page is sold as a whole set.
                getPluralString(R.plurals.p_unlocking_this_whole_set_of_templates_forever_will_use_d_credits, requiredCredit)
            else if (template != null)
                getPluralString(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, requiredCredit)
            else if (project?.isPdf == true)
                getFormattedString(R.string.required_d, requiredCredit)
            else if (pdfFlow) {
                // The disclaimer is filled with the count 10 for its per-import page wording.
                tvDisclaimer.text = getPluralString(R.plurals.p_each_d_page_import_uses_a_credit, 10)
                tvDisclaimer.visibility = View.VISIBLE
                getPluralString(R.plurals.p_importing_this_pdf_will_use_d_credits, requiredCredit)
            } else {
                // With the PDF flavor the disclaimer is left-aligned and formatted with 10, 11 and
                // 20 as page-range figures. Otherwise the PRES micro app quotes 2 credits per
                // template and every other app quotes 1.
                tvDisclaimer.text =
                    if (isPdfFlavor || pdfFlow) {
                        tvDisclaimer.gravity = Gravity.START
                        getFormattedString(R.string.each_d1_page_import_uses_a_credit_etc_d1_pages_d2_to_d3_pages_etc, 10, 11, 20)
                    } else getPluralString(R.plurals.p_most_templates_use_d_credits, if (microApp == MicroApp.PRES) 2 else 1)

                tvDisclaimer.visibility = View.VISIBLE
                tvDescription.visibility = View.GONE
                ""
            }
        }

        // The plural string takes the count plus the orange color as a hex value, and the result
        // is parsed as HTML.
        tvCredit.text = getPluralString(R.plurals.p_you_have_d_credits, credit,
            getColorRes(this, R.color.orange).toHexColor()).fromHtml()

        // With credit 1 and requiredCredit 2 the use button stays hidden; with credit 2 it shows.
        if (credit < requiredCredit)
            bCredit.visibility = View.GONE
        else {
            bCredit.text =
                if (licenseable != null) getStringRes(R.string.unlock_image)
                else if (template != null) getStringRes(R.string.unlock_template)
                else if (pdfFlow || isPdfFlavor && itemIndex != 0) getStringRes(R.string.import_and_edit)
                else getStringRes(R.string.use_credit)

            // A listener is attached on every refresh. It either spends credit on a known target
            // or, when there is nothing to unlock, navigates elsewhere and closes.
            bCredit.setOnClickListener { button ->
                if (licenseable != null || template != null || project != null || itemIndex != 0) {
                    // Ignores repeat taps while a fetch is running.
                    if (progressVisibility == View.VISIBLE) return@setOnClickListener

                    setProgressVisibility(View.VISIBLE)

                    // The balance is fetched again so the spend is checked against the fetched
                    // figure rather than the cached one.
                    fetchCredit {
                        // A null result means the fetch failed, and the screen stays open.
                        if (it == null) {
                            toastRequestProcessingError()
                        } else {
                            credit = it

                            // If the fresh balance no longer covers the cost, only the button is
                            // hidden.
                            if (credit < requiredCredit)
                                button.visibility = View.GONE
                            else {
                                val licenseable = licenseable
                                val template = template
                                val project = project

                                // The analytics source is the first present of licenseable,
                                // template and project, each paired with its id, otherwise import
                                // and pdf. The event posted below follows the same order.
                                val source = when {
                                    licenseable != null -> "image" to licenseable.licenseId
                                    template != null -> "template" to template.id.toString()
                                    project != null -> "project" to project.encodedId
                                    else -> "import" to "pdf"
                                }

                                Analytics.logEvent("use_credit", BroadcastHelper.toBundle(source))

                                when {
                                    licenseable != null -> Event("cmdUseCreditOnLicenseable", previewUrl, itemIndex, obj = licenseable).post(0L)
                                    template != null -> Event("cmdUseCreditOnTemplate", previewUrl, itemIndex, obj = template, pageIndex = pageIndex).post(0L)
                                    // A non-negative pageIndex sends just that page of the
                                    // project.
                                    project != null -> Event("cmdUseCreditOnProject", previewUrl, itemIndex, obj = if (pageIndex >= 0) project.pages[pageIndex] else project).post(0L)
                                    else -> Event("cmdUseCreditOnItem", previewUrl, itemIndex).post(0L)
                                }

                                creditUsed = true
                                finish()
                            }
                        }

                        // Runs after every fetch outcome, so the progress view is hidden again
                        // whether the fetch failed or succeeded.
                        setProgressVisibility(View.GONE)
                    }
                } else {
                    // The shutterstock flow goes to images and the PDF flavor goes to the PDF
                    // target. Other apps, except the video app, go to the create screen.
                    if (isShutterstockFlow)
                        EventBus.getDefault().post(DrawerItem.IMAGES)
                    else if (isPdfFlavor)
                        RedirectTarget.PDF.go(this)
                    else if (!isFlyrVideoApp)
                        EventBus.getDefault().post(DrawerItem.CREATE)

                    finish()
                }
            }

            bCredit.visibility = View.VISIBLE
        }
    }
}
