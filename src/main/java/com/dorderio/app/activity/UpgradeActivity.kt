/*
 * Runs the paid-plan upgrade screen: a tour pager that can advance itself, a scrolling overview
 * with previews that move as the page scrolls and videos that play on screen, and buttons that
 * start monthly, annual or lifetime purchases through SubscriptionIab. Billing SKU details arrive
 * in setDetails, which stores them and calls updatePrices. updatePrices fills the price labels and
 * falls back to stored preferences or fixed defaults when details are missing. The inset, layout
 * and scroll callbacks share the header height, the navigation bar height and paddedRects, so
 * padding and minimum heights stay consistent however often they run. In the sign-up variant,
 * finishing or staying stopped leads to MainActivity and may queue a free-version notification
 * worker.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import analytics.Analytics
import config.AppInfo as SupportContact

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.reset
import com.dorderio.app.model.titleRes
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.appKey
import com.dorderio.app.utilities.backgroundTasks
import com.dorderio.app.utilities.hasCustomFlavor
import com.dorderio.app.utilities.hasFreeLibrary
import com.dorderio.app.utilities.isBackgroundRemovalFree
import com.dorderio.app.utilities.isCompactUpgrade
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isLoggedIn as isRegisteredUser
import com.dorderio.app.utilities.isSchedulerApp
import com.dorderio.app.utilities.isLoggedIn as isSignedIn
import com.dorderio.app.utilities.isVideoApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.priceWithCurrencyCode
import com.dorderio.app.utilities.openAppAtPath as redirectTo
import com.dorderio.app.utilities.release
import com.dorderio.app.utilities.remoteProducts
import com.dorderio.app.utilities.requiresOnboarding
import com.dorderio.app.utilities.supportsBackgroundRemoval
import com.dorderio.app.utilities.supportsPdfConversion
import com.dorderio.app.utilities.supportsPdfImport
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.app.utilities.trackedProductId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.goToPage
import com.dorderio.core.base.isLastPage
import com.dorderio.core.base.postDelayed as delayedOnUiThread
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.nameLowerCase as enumKey
import com.dorderio.core.util.extractInt
import com.dorderio.core.util.inflateView as inflate
import com.dorderio.core.util.launchService
import com.dorderio.core.util.onLaidOut as onNextLayout
import com.dorderio.core.util.picassoLoad
import com.dorderio.core.view.Button
import com.dorderio.core.view.NonFocusingVideoView
import com.dorderio.flyers.R

import system.notificationManager as notificationManagerOf
import extensions.withArguments as putArgs

import helpers.fromHtml as html
import android.net.Uri.parse as parseUri

import helpers.appPackageName
import resources.color
import resources.attributeColor as colorFromAttr
import resources.dimen as dimenPx
import resources.dp as dpToPx
import resources.dp as dpToPxF
import resources.getString as formatString
import common.getBoolean as getBool
import common.getDouble
import com.dorderio.core.util.gone
import ui.doOnApplyInsets as onApplyWindowInsets
import common.defaultPrefs as prefs
import resources.quantityString
import common.remove as removeKey
import resources.resourceId
import common.put as setBool
import resources.getString as string

import intents.createIntent as buildIntent
import intents.startActivity as launchActivity

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import com.dorderio.core.util.childViews

import logging.log as logMessage
import logging.logException as logThrowable

import org.jetbrains.anko.bottomPadding
import views.minHeight
import graphics.withAlpha

/**
 * Upgrade screen activity that combines the tour pager with the subscription purchase flow and
 * listens to scroll changes of its own scroll view to drive the pricing bar, the previews and the
 * videos.
 */
open class UpgradeActivity : TourActivity(), SubscriptionIab, ViewTreeObserver.OnScrollChangedListener {
    companion object {
        /**
         * Starting value of lastScrollY, and the scrollY that video checks must exceed before they
         * run.
         */
        const val NO_OFFSET = 0

        /**
         * Buys the loaded annual SKU, or when details have not arrived, the first configured
         * product id containing ".yearly."; first throws NoSuchElementException if no id matches.
         */
        fun purchaseAnnual(activity: UpgradeActivity) {
            activity.purchase(activity.annualSubscription?.sku ?: SupportContact.productIds().first { ".yearly." in it })
        }

        /**
         * Same fallback as purchaseAnnual, using the ".monthly." product id pattern when
         * monthlySubscription is still null.
         */
        fun purchaseMonthly(activity: UpgradeActivity) {
            activity.purchase(activity.monthlySubscription?.sku ?: SupportContact.productIds().first { ".monthly." in it })
        }
    }

    override var loading: Boolean = false
    override var processing: Boolean = false

    /**
     * All three stay null until setDetails runs; every reader falls back to preference or default
     * prices while they are null.
     */
    var monthlySubscription: SkuDetails? = null
    var annualSubscription: SkuDetails? = null
    var lifetimeSubscription: SkuDetails? = null

    /**
     * Null when the current layout has no liftOnScrollView, in which case scroll-driven effects
     * and video checks do nothing.
     */
    var scrollView: ScrollView? = null
    var lastScrollY = NO_OFFSET

    /**
     * ignoreFinish makes finish skip the MainActivity redirect, ignoreStop makes onStop skip the
     * delayed finish, and stopped marks a stop that has not been followed by onStart.
     */
    var ignoreFinish = false
    var stopped = false
    var ignoreStop = false

    /**
     * Saved under "ALTERNATIVE_SELECTED" so the chosen plan card survives recreation.
     */
    var alternativeSelected = false // false: annual, true: monthly
    override var purchasing = false
    /**
     * Backing field for billingHelper; created on first access and released in onDestroy.
     */
    private var billingHelperInstance: BillingHelper? = null
    override var purchases: List<Purchase>? = null
    override var sourceName: String? = null
    /**
     * lateinit, so reading either set before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var accountHoldOrderIds: Set<String>
    override var screenId: Int = 0
    override var extra: Any? = null
    override var lastPurchase: Purchase? = null
    override var productIds: List<String>? = null
    /**
     * Written to the log in onCreate and sent with the scroll-to-bottom analytics event.
     */
    override var reason: String = ""

    /**
     * Original padding or margins of tagged content views, keyed by view hashCode, captured on the
     * first inset pass so later passes add insets to the originals instead of stacking them.
     */
    internal val paddedRects = SparseArray<Rect>()
    /**
     * Both flag arrays are keyed by the number taken from each video view's resource entry name;
     * videoPlaying means playback was requested, videoStarted means the video has been prepared.
     */
    internal val videoPlaying = SparseBooleanArray()
    internal val videoStarted = SparseBooleanArray()
    /**
     * Visible part of the scroll content, filled by getDrawingRect right before playVideoIfVisible
     * reads it.
     */
    private val visibleRect = Rect()
    /**
     * Created in onCreate; posts pollRunnable and removes it again on pause or drag.
     */
    private lateinit var mainThreadHandler: Handler

    /**
     * The runnable advances one tour page every 5 s and reposts itself. It is posted from onResume
     * only when there is more than one page. It is removed in onPause and as soon as the user
     * starts dragging the pager. After the last page it shows the first again.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (isLastPage()) goToPage(START_PAGE) else onNext()
            mainThreadHandler.postDelayed(this, 5000L)
        }
    }

    /**
     * Creates the helper on first access and returns that same instance on later calls.
     */
    override val billingHelper: BillingHelper
        get() {
            if (billingHelperInstance == null) billingHelperInstance = BillingHelper()
            return billingHelperInstance!!
        }

    /**
     * The two layouts contain different views, which is why most lookups below use nullable types.
     */
    override val layoutId: Int
        get() = if (requiresSignUpVariant) R.layout.activity_upgrade_sign_up else R.layout.activity_upgrade

    /**
     * The compact upgrade shows neither the overview nor a skip action.
     */
    override val hasOverview: Boolean
        get() = !isCompactUpgrade()

    override val canSkip: Boolean
        get() = !isCompactUpgrade()

    override val signedIn: Boolean
        get() = isSignedIn()

    override val isSignUpFlow: Boolean
        get() = requiresSignUpVariant

    override val showsIndicator: Boolean
        get() = false

    override val liftOnScroll: Boolean
        get() = true

    override val translucentStatusBar: Boolean
        get() = true

    override val translucentNavigationBar: Boolean
        get() = true

    /**
     * Null when paymentMethodView is not a Spinner; paymentMethod then reads position 0 and its
     * setter does nothing.
     */
    val paymentSpinner: Spinner?
        get() = paymentMethodView as? Spinner

    /**
     * isOffer returns false here, so this equals requiresSignUpVariant unless a subclass overrides
     * isOffer.
     */
    val isSignUpVariant: Boolean
        get() = requiresSignUpVariant || isOffer()

    override fun isOffer(): Boolean = false

    override fun timeoutPeriod() = 0

    /**
     * Paging is advanced by pollRunnable instead, so this request has no effect.
     */
    override fun setAutoScroll(enabled: Boolean) {}

    /**
     * Cleared only by recreating the activity without a saved flag; the value is written to the
     * bundle on save.
     */
    override fun ignoreNextStop() {
        ignoreStop = true
    }

    /**
     * Also makes finish skip the MainActivity redirect and the notification worker.
     */
    override fun ignoreFinishAndStop() {
        ignoreFinish = true
        ignoreStop = true
    }

    /**
     * setDetails maps configured ids through this so they match the SKUs returned by billing.
     */
    override fun String.tracked(): String = trackedProductId(this, sourceName)

    /**
     * 0..2 is inclusive, so three copies of the same review screen are added; the compact variant
     * adds none, which keeps count at 0 and stops onResume from posting pollRunnable.
     */
    override fun createPages() {
        if (!isCompactUpgrade()) {
            for (page in 0..2) {
                addPage(Screen.TOUR_APP_REVIEW)
            }
        }
    }

    /**
     * Flags and bundle state are restored before super.onCreate so anything run during it already
     * sees them; getBoolean returns false for absent keys, so a fresh start clears every flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ignoreFinish = false
        stopped = false
        ignoreStop = savedInstanceState != null && savedInstanceState.getBoolean("IGNORE_STOP")
        alternativeSelected = savedInstanceState != null && savedInstanceState.getBoolean("ALTERNATIVE_SELECTED")
        loadFromBundle(savedInstanceState)
        super.onCreate(savedInstanceState)

        logMessage("Tapped premium content while not premium: $reason")
        // Created after super.onCreate; pollRunnable and the drag callback depend on it.
        mainThreadHandler = Handler(Looper.getMainLooper())

        // Records that a user who is not logged in was shown the sign-up upgrade.
        if (requiresSignUpVariant && !isRegisteredUser())
            prefs().setBool("prefsKeyShowedUpgradeToGuest", true)

        // Runs only on first creation, so recreation does not mark the screen again or log
        // duplicate screen events.
        if (savedInstanceState == null) {
            userPrefs().setBool("prefsKeySeenUpgradeScreen", true)
            prefs().removeKey("prefsKeyShowUpgradeScreenOnOpenApp")
            logScreen("upgrade")

            if (!isCompactUpgrade()) {
                logScreen("upgrade scrollable")
                showScreen(Screen.BUSINESS_LOGOS, R.id.businessContainer)
            }

            // The "item" extra carries a notification id; getIntExtra defaults to 0, which is
            // treated as no notification.
            if (intent.hasExtra("item")) {
                val notificationId = intent.getIntExtra("item", 0)

                if (notificationId != 0) {
                    // For each service below, a running service is sent a cancel intent so it
                    // drops its own notification; otherwise the notification is cancelled through
                    // NotificationManager directly.
                    DownloadProjectService.active = false
                    val runningServices = NotificationService.runningServices

                    if (DownloadProjectService::class.java.name in runningServices)
                        launchService(buildIntent(this, DownloadProjectService::class.java, "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
                    else
                        notificationManagerOf(this).cancel(notificationId)

                    if (PdfExportService::class.java.name in runningServices)
                        launchService(buildIntent(this, PdfExportService::class.java, "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
                    else
                        notificationManagerOf(this).cancel(notificationId)

                    // The conversion and merge services are only checked when the app supports PDF
                    // conversion.
                    if (supportsPdfConversion()) {
                        if (PdfConvertService::class.java.name in runningServices)
                            launchService(buildIntent(this, PdfConvertService::class.java, "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
                        else
                            notificationManagerOf(this).cancel(notificationId)

                        if (PdfMergeService::class.java.name in runningServices)
                            launchService(buildIntent(this, PdfMergeService::class.java, "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
                        else
                            notificationManagerOf(this).cancel(notificationId)

                        if (ConvertToPdfService::class.java.name in runningServices)
                            launchService(buildIntent(this, ConvertToPdfService::class.java, "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
                        else
                            notificationManagerOf(this).cancel(notificationId)
                    }

                    // The import service is only checked when the app supports PDF import.
                    if (supportsPdfImport()) {
                        if (PdfImportService::class.java.name in runningServices)
                            launchService(buildIntent(this, PdfImportService::class.java, "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
                        else
                            notificationManagerOf(this).cancel(notificationId)
                    }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Sets up the subscription views before the lookups and listeners below.
        setUpSubscriptionViews()

        val ivImage = findViewById<View?>(R.id.ivImage) as? ImageView
        // Captured locals written by the layout and inset callbacks and read by getReservedSpace,
        // so each computation uses whatever the last callback stored.
        var headerHeight = 0
        var navigationBarHeight = 0

        // Space kept free at the bottom: navigation bar height plus the bottom bar. For offers and
        // sign-up this is the larger of the measured llUpgrade height and a dimen, because the
        // height is 0 before layout; the scrollable screen adds a fixed 64dp. Example: bar 48px,
        // llUpgrade not laid out, dimen 180px, gives 228px.
        val getReservedSpace = {
            var reservedSpace = navigationBarHeight

            if (isOffer()) {
                val llUpgrade = findViewById<View?>(R.id.llUpgrade)
                reservedSpace += max(llUpgrade?.height ?: 0, dimenPx(R.dimen.upgrade_offer_continue_height))
            } else if (requiresSignUpVariant) {
                val llUpgrade = findViewById<View?>(R.id.llUpgrade)
                reservedSpace += max(llUpgrade?.height ?: 0, dimenPx(R.dimen.upgrade_continue_height))
            } else if (!isCompactUpgrade()) {
                reservedSpace += dpToPx(64)
            }

            reservedSpace
        }

        scrollView = findViewById<View?>(R.id.liftOnScrollView) as? ScrollView

        // The compact variant hides the whole overview container, so none of the scroll behaviour
        // below is set up.
        if (isCompactUpgrade()) {
            (findViewById<LinearLayout>(R.id.llOverview).parent as View).gone()
        } else {
            scrollView?.let { sv ->
                sv.onNextLayout {
                    if (scrollY > screenSize.y) {
                        val scrollY = scrollY
                        val childView = getChildAt(0)
                        val bottomY = (childView.height - height)

                        if (scrollY >= bottomY - (this@UpgradeActivity.findViewById<ConstraintLayout?>(R.id.clUpgradeOptions)?.height ?: 0))
                            this@UpgradeActivity.findViewById<RelativeLayout?>(R.id.rlSeePricing)?.animate()?.translationY(height.toFloat())
                    }

                    // A resource id of 0 is taken as no such drawable. Resizing to 6/5 of the
                    // scroll view width with height 0 keeps the aspect ratio and leaves room to
                    // scroll the strip: 1080px wide loads as 1296px.
                    val iconId = resourceId("upgrade_shutterstock", "drawable")
                    if (iconId != 0) {
                        picassoLoad(iconId).resize(
                            (width * 6f / 5f).toInt(),
                            0
                        ).into(this@UpgradeActivity.findViewById<ImageView>(R.id.ivShutterstock))
                    }
                }

                // Removed again in onDestroy.
                scrollView?.viewTreeObserver?.addOnScrollChangedListener(this)

                // Caps the header image at half the screen height minus its top margin: screen
                // 1920px, margin 96px, gives 864px; landscape also drops the side margins.
                if (!isOffer() && ivImage != null) {
                    val iv1Params = ivImage.layoutParams as ViewGroup.MarginLayoutParams
                    if (isLandscape) {
                        iv1Params.leftMargin = 0
                        iv1Params.rightMargin = 0
                    }
                    ivImage.maxHeight = screenSize.y / 2 - iv1Params.topMargin
                }

                // headerHeight is the image's bottom edge. The overview then fills what is left
                // below it: scroll view 1800px, header 900px, reserved 228px gives a minimum of
                // 672px.
                ivImage?.onNextLayout {
                    headerHeight = height + top

                    if (!isOffer()) {
                        scrollView?.let {
                            it.minHeight = headerHeight
                            this@UpgradeActivity.findViewById<LinearLayout>(R.id.llOverview).minimumHeight =
                                it.height - headerHeight - getReservedSpace()
                        }
                    }
                }

                // The vertical preview is made 5/6 of the image height so the image overflows and
                // can be scrolled: a 600px image gives a 500px viewport.
                findViewById<ImageView?>(R.id.ivGoogle)?.onNextLayout {
                    this@UpgradeActivity.findViewById<NestedScrollView?>(R.id.svGoogle)?.layoutParams?.height = (height * 5f / 6f).toInt()
                    this@UpgradeActivity.findViewById<NestedScrollView?>(R.id.svGoogle)?.requestLayout()
                }
            }
        }

        // Both previews are scrolled along with the page only
        findViewById<HorizontalScrollView?>(R.id.hsvShutterstock)?.setOnTouchListener { _, _ -> true }
        findViewById<NestedScrollView?>(R.id.svGoogle)?.setOnTouchListener { _, _ -> true }

        // Views tagged center_in_landscape get the shorter screen side minus 24dp as width, so in
        // landscape they are as wide as they would be in portrait.
        if (isLandscape)
            findViewById<LinearLayout>(R.id.llContent).childViews().forEach { view ->
                if (view.tag == string(R.string.center_in_landscape)) screenSize.let {
                    val lp = view.layoutParams
                    lp.width = min(it.x, it.y) - dpToPx(24)
                }
            }

        // Original paddings are read once, outside the inset callback, so each pass adds insets to
        // these values.
        val llOverview = findViewById<LinearLayout>(R.id.llOverview)
        val l = llOverview.paddingLeft
        val r = llOverview.paddingRight
        val b = llOverview.paddingBottom

        // The callback can run several times, so it recomputes from stored originals each time.
        llOverview.onApplyWindowInsets { insets ->
            val insetLeft = insets.systemWindowInsetLeft
            val insetRight = insets.systemWindowInsetRight
            // Stored before getReservedSpace runs, since that lambda reads it.
            navigationBarHeight = insets.systemWindowInsetBottom

            val reservedSpace = getReservedSpace()

            // The sign-up bottom bar gets inset padding and a background at alpha 204 of 255,
            // about 80% opaque; content gets bottom padding equal to the reserved space so its end
            // is not hidden behind the bar.
            if (isSignUpVariant) {
                val llUpgrade = this@UpgradeActivity.findViewById<View?>(R.id.llUpgrade)
                llUpgrade?.setPadding(insetLeft, llUpgrade.paddingTop, insetRight, navigationBarHeight)
                if (!isCompactUpgrade()) {
                    llUpgrade?.setBackgroundColor(
                        colorFromAttr(this@UpgradeActivity, android.R.attr.colorBackground, color(R.color.backgroundLight))
                            .withAlpha(204)
                    )
                    this@UpgradeActivity.findViewById<LinearLayout>(R.id.llContent).bottomPadding = reservedSpace
                }
            }

            // A child carries at most one tag, so padding and margin entries never share a key in
            // paddedRects; views without MarginLayoutParams are skipped.
            this@UpgradeActivity.findViewById<LinearLayout>(R.id.llContent).childViews().forEach { view ->
                when {
                    view.tag == string(R.string.add_navigation_bar_padding) -> {
                        var padding = paddedRects[view.hashCode()]
                        if (padding == null) {
                            padding = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
                            paddedRects.put(view.hashCode(), padding)
                        }
                        view.setPadding(padding.left + insetLeft,
                            padding.top,
                            padding.right + insetRight,
                            padding.bottom)
                    }

                    view.tag == string(R.string.add_navigation_bar_margin) -> {
                        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return@forEach
                        var margin = paddedRects[view.hashCode()]
                        if (margin == null) {
                            margin = Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin)
                            paddedRects.put(view.hashCode(), margin)
                        }
                        lp.setMargins(margin.left + insetLeft,
                            margin.top,
                            margin.right + insetRight,
                            margin.bottom)
                    }
                }
            }

            this@UpgradeActivity.findViewById<RelativeLayout?>(R.id.rlSeePricing)?.setPadding(
                insetLeft, 0, insetRight, navigationBarHeight)

            if (!isCompactUpgrade()) {
                this@UpgradeActivity.findViewById<ConstraintLayout?>(R.id.clUpgradeOptions)?.setPadding(insetLeft,
                    0, insetRight, navigationBarHeight)

                // Covers the case where insets arrive before the header image's layout callback
                // has run.
                if (headerHeight == 0)
                    ivImage?.let { headerHeight = it.height + it.top }
                val container: View = scrollView ?: this@UpgradeActivity.findViewById<View>(android.R.id.content)
                // Sets the overview's minimum height to the container height less the header and
                // reserved space.
                minimumHeight = container.height - headerHeight - reservedSpace
            }

            // Only the compact variant keeps bottom padding of at least the reserved space; the
            // scrollable one keeps its original bottom padding.
            setPadding(
                l + insetLeft, paddingTop,
                r + insetRight, max(b, if (!isCompactUpgrade()) 0 else reservedSpace)
            )
        }

        if (supportsBackgroundRemoval() && !isBackgroundRemovalFree())
            (findViewById<View?>(R.id.tvLeastImportantFeature) as? TextView)?.setText(R.string.remove_the_background_of_any_image_etc)

        val bUpgrade = findViewById<View?>(R.id.bUpgrade)
        upgrade.button.upgrade.set(bUpgrade)
        upgrade.button.skip.set(skipButton)

        // The sign-up variant has a single button, and it always buys the annual plan.
        if (isSignUpVariant) {
            bUpgrade?.setOnClickListener { purchaseAnnual(this) }
        } else {
            val bUpgradeMonthly = findViewById<View>(R.id.bUpgradeMonthly)
            val bUpgradeYearly = findViewById<View>(R.id.bUpgradeAnnually)

            upgrade.dropDown.paymentMethod.set(paymentSpinner)
            upgrade.button.seePricing.set(findViewById<Button?>(R.id.bSeePricing))
            upgrade.button.upgradeMonthly.set(bUpgradeMonthly)
            upgrade.button.upgradeYearly.set(bUpgradeYearly)

            findViewById<Button?>(R.id.bSeePricing)?.setOnClickListener {
                scrollView?.fullScroll(View.FOCUS_DOWN)
            }

            // Plain buttons buy directly. Card-style views select on the first tap and buy on a
            // tap on the selected card: with annual selected, tapping monthly selects it and
            // refreshes prices, and tapping monthly again buys it.
            if (bUpgradeMonthly is android.widget.Button || bUpgradeYearly is android.widget.Button) {
                bUpgradeMonthly.setOnClickListener { purchaseMonthly(this) }
                bUpgradeYearly.setOnClickListener { purchaseAnnual(this) }
            } else {
                setPlanSelected(if (alternativeSelected) bUpgradeMonthly else bUpgradeYearly, true)

                bUpgradeMonthly.setOnClickListener {
                    if (alternativeSelected) {
                        purchaseMonthly(this)
                    } else {
                        alternativeSelected = true
                        setPlanSelected(it, true)
                        setPlanSelected(bUpgradeYearly, false)
                        updatePrices()
                    }
                }

                bUpgradeYearly.setOnClickListener {
                    if (!alternativeSelected) {
                        purchaseAnnual(this)
                    } else {
                        alternativeSelected = false
                        setPlanSelected(it, true)
                        setPlanSelected(bUpgradeMonthly, false)
                        updatePrices()
                    }
                }

                // The card layout must contain bUpgrade; a missing view throws here. It buys
                // whichever plan is selected.
                bUpgrade!!.setOnClickListener {
                    if (alternativeSelected) {
                        purchaseMonthly(this)
                    } else {
                        purchaseAnnual(this)
                    }
                }
            }
        }

        // The touch listener returns true, so the spinner's own dropdown never opens; releasing
        // the touch opens the payment methods dialog tagged with this activity's hashCode, which
        // onEventMainThread matches to accept the result.
        if (!isOffer()) {
            paymentSpinner?.adapter = PaymentMethodAdapter(this)

            paymentSpinner?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val fragment = DialogScreen.PAYMENT_METHODS.create()
                    fragment.putArgs("item" to hashCode().toLong())
                    showDialog(fragment)
                }
                true
            }
        }

        upgrade.dropDown.paymentMethod.set(paymentSpinner)

        if (App.PINTEREST.isCurrent())
            findViewById<com.dorderio.core.view.TextView?>(R.id.tvDescription)?.setText(R.string.plan_your_social_media_content_ahead_etc_pinterest)

        (findViewById<View?>(R.id.tvUpgradeTitle) as? TextView)?.let { tv ->
            tv.text = Regex("  +").replace(
                formatString(R.string.get_s_pro_plus, if (isCompactUpgrade()) SupportContact.appName() else ""),
                " "
            )
        }

        if (!isCompactUpgrade()) {
            // Local helper that gives the FAQ cards the theme background colour, falling back to
            // backgroundLight.
            fun CardView.init() {
                setCardBackgroundColor(colorFromAttr(context, android.R.attr.colorBackground, color(R.color.backgroundLight)))
            }

            findViewById<CardView?>(R.id.cvFaq1)?.init()
            findViewById<CardView?>(R.id.cvFaq2)?.init()
            findViewById<CardView?>(R.id.cvFaq3)?.init()
            findViewById<CardView?>(R.id.cvFaq4)?.init()

            findViewById<com.dorderio.core.view.TextView?>(R.id.tvFreeLibrary)?.visibility = if (hasFreeLibrary()) View.VISIBLE else View.GONE
            findViewById<com.dorderio.core.view.TextView?>(R.id.tvUseOnWeb)?.text =
                string(R.string.yes_youll_be_able_to_access_all_the_dorderio_pro_plus_features_available_on_the_web_etc).html()
            findViewById<com.dorderio.core.view.TextView?>(R.id.tvPoweredByShutterstock)?.text =
                string(R.string.powered_by_shutterstock).html(SubscriptionIab.LinkClickHandler(this))
            findViewById<com.dorderio.core.view.TextView?>(R.id.tvPoweredByGoogle)?.text =
                string(R.string.powered_by_google_images).html(SubscriptionIab.LinkClickHandler(this))
            // The bonus buttons deep-link into other tabs of the app through redirectTo.
            findViewById<com.dorderio.core.view.TextView>(R.id.tvBonusPdf).visibility = View.VISIBLE
            findViewById<Button>(R.id.bRedirectPdf).visibility = View.VISIBLE
            findViewById<Button>(R.id.bRedirectPdf).setOnClickListener {
                redirectTo(this, App.DORDERIO, "tab/${enumKey(BottomTab.IMPORT_PDF)}")
            }

            if (!isSchedulerApp()) {
                findViewById<com.dorderio.core.view.TextView>(R.id.tvBonusScheduler).visibility = View.VISIBLE
                findViewById<Button>(R.id.bRedirectScheduler).visibility = View.VISIBLE
                findViewById<Button>(R.id.bRedirectScheduler).setOnClickListener {
                    redirectTo(this, App.DORDERIO, "tab/${enumKey(BottomTab.SCHEDULE)}")
                }
            }

            if (isVideoApp()) {
                findViewById<com.dorderio.core.view.TextView>(R.id.tvBonusTemplates).visibility = View.VISIBLE
                findViewById<Button>(R.id.bRedirectTemplates).visibility = View.VISIBLE
                findViewById<Button>(R.id.bRedirectTemplates).setOnClickListener {
                    redirectTo(this, App.DORDERIO, "tab/${enumKey(BottomTab.CREATE)}")
                }
            }

            // The comparison with false is true only when microApp is non-null and not limited.
            if (isVideoApp() || microApp?.isLimited() == false) {
                findViewById<Button>(R.id.bRedirectPrint).visibility = View.VISIBLE
                findViewById<Button>(R.id.bRedirectPrint).setOnClickListener {
                    redirectTo(this, App.DORDERIO, "format?format_id=PRINTABLE_FORMATS")
                }
            }
        }

        // Fills labels with fallback prices before billing details arrive; setDetails refreshes
        // them later.
        updatePrices()
    }

    /**
     * Once the user drags, auto-advance stays off until the next onResume posts it again.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
            mainThreadHandler.removeCallbacks(pollRunnable)
    }

    /**
     * Called for every scroll step; each block below reads the scroll view's current offset.
     */
    override fun onScrollChanged() {
        scrollView?.let { sv ->
            val scrollY = sv.scrollY
            val height = sv.height
            val scrollableContentView = sv.getChildAt(0)

            if (findViewById<ConstraintLayout?>(R.id.clUpgradeOptions) != null && findViewById<RelativeLayout?>(R.id.rlSeePricing) != null) {
                val bottomY = (scrollableContentView.height - height)
                val rlSeePricing = findViewById<RelativeLayout>(R.id.rlSeePricing)

                // The pricing bar shows until the options block comes into view. Example: content
                // 4000px, view 1600px gives bottomY 2400; with 800px of options the bar shows
                // while scrollY is under 1600. Setting 1 or height-1 before animating moves the
                // value off the one tested, so later scroll events do not restart the animation.
                if (scrollY < bottomY - findViewById<ConstraintLayout>(R.id.clUpgradeOptions).height) {
                    if (rlSeePricing.translationY == height.toFloat()) {
                        rlSeePricing.translationY = height - 1f
                        rlSeePricing.animate().translationY(0f)
                    }
                } else if (rlSeePricing.translationY == 0f) {
                    rlSeePricing.translationY = 1f
                    rlSeePricing.animate().translationY(height.toFloat())
                }
            }

            // Fires each time the scroll changes and lands exactly at the bottom, so returning
            // there logs again.
            if (!isCompactUpgrade() && scrollY != lastScrollY) {
                val bottomY = (scrollableContentView.bottom - height)
                val scrolledBy = bottomY - scrollY
                if (scrolledBy == 0)
                    Analytics.track("Upgrade scrolled to bottom", mapOf("reason" to reason))
            }

            // Quadratic ease-in-out: 0.25 maps to 0.125, 0.75 maps to 1 - 0.5²/2 = 0.875.
            fun easeInOutQuad(progress: Float) =
                if (progress < 0.5f) 2f * progress * progress else 1f - (progress * -2f + 2f).toDouble().pow(2).toFloat() / 2f

            // The ratio goes from 0 when the strip's top meets the bottom of the viewport to 1
            // when its bottom passes the top. The offset sums exactly two parent levels, so
            // changing the nesting changes it. Example: ratio 0.5 with 300px of scroll range
            // scrolls to 150.
            findViewById<HorizontalScrollView?>(R.id.hsvShutterstock)?.let { hsv ->
                val maxScrollX = hsv.getChildAt(0).width.toFloat() - hsv.width
                val elementTop = scrollY + height - hsv.top - (hsv.parent as View).top - (hsv.parent.parent as View).top
                val elementScrollRatio = elementTop / (height.toFloat() + hsv.height)
                if (elementScrollRatio in 0f..1f)
                    hsv.scrollTo((maxScrollX * elementScrollRatio).toInt(), 0)
            }

            // Same ratio as the strip but through three parent levels and eased: ratio 0.25 with
            // 200px of range eases to 0.125 and scrolls to 25.
            findViewById<NestedScrollView?>(R.id.svGoogle)?.let { svGoogle ->
                val viewableHeight = svGoogle.height.toFloat()
                val maxScrollY = svGoogle.getChildAt(0).height - viewableHeight
                val elementTop = scrollY + height - svGoogle.top - (svGoogle.parent as View).top -
                    (svGoogle.parent.parent as View).top - (svGoogle.parent.parent.parent as View).top
                val elementScrollRatio = elementTop / (height + viewableHeight)
                if (elementScrollRatio in 0f..1f)
                    svGoogle.scrollTo(0, (maxScrollY * easeInOutQuad(elementScrollRatio)).toInt())
            }

            // Videos are only checked once the page has left the top; the drawing rect gives the
            // visible window in content coordinates.
            if (scrollY > NO_OFFSET) {
                sv.getDrawingRect(visibleRect)

                playVideoIfVisible(findViewById<View?>(R.id.vv1))
                playVideoIfVisible(findViewById<NonFocusingVideoView?>(R.id.vv2))
                playVideoIfVisible(findViewById<NonFocusingVideoView?>(R.id.vv3))
            }

            // Updated last so the bottom check above compares against the previous offset.
            lastScrollY = scrollY
        }
    }

    /**
     * Reads an ISO 8601 period, taking the first number of each unit, with years as 365 days and
     * months as 30: "P1W" gives 7 and "P1Y2W" gives 379. Returns null when the text does not start
     * with 'P' or the total is 0.
     */
    open fun getFreeTrialDays(details: SkuDetails): Int? {
        if (!details.freeTrialPeriod.startsWith('P')) return null

        var days = 0

        val yearMatcher = Pattern.compile("[0-9]+Y").matcher(details.freeTrialPeriod)
        if (yearMatcher.find())
            days += extractInt(yearMatcher.group())?.let { it * 365 } ?: 0

        val monthMatcher = Pattern.compile("[0-9]+M").matcher(details.freeTrialPeriod)
        if (monthMatcher.find())
            days += extractInt(monthMatcher.group())?.let { it * 30 } ?: 0

        val weekMatcher = Pattern.compile("[0-9]+W").matcher(details.freeTrialPeriod)
        if (weekMatcher.find())
            days += extractInt(weekMatcher.group())?.let { it * 7 } ?: 0

        val dayMatcher = Pattern.compile("[0-9]+D").matcher(details.freeTrialPeriod)
        if (dayMatcher.find())
            days += extractInt(dayMatcher.group()) ?: 0

        return days.takeIf { it > 0 }
    }

    /**
     * The default argument reads the paymentMethod getter, which is the spinner position.
     */
    private fun updatePrices(paymentMethod: PaymentMethod = this.paymentMethod) {
        val monthly: Double
        val annual: Double
        val monthlyText: String
        val annualText: String
        val lifetimeText: String
        val monthlyFreeTrial: Int?
        val annualFreeTrial: Int?

        when (paymentMethod) {
            // Micros are divided by 1e6, so 4990000 becomes 4.99; an introductory price above zero
            // wins over the regular one. Fixed defaults apply while details are null.
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                monthly = monthlySubscription?.let {
                    (if (it.introductoryPriceAmountMicros > 0L) it.introductoryPriceAmountMicros else it.priceAmountMicros) / 1e6
                } ?: 9.95
                annual = annualSubscription?.let {
                    (if (it.introductoryPriceAmountMicros > 0L) it.introductoryPriceAmountMicros else it.priceAmountMicros) / 1e6
                } ?: 59.4
                monthlyText = (monthlySubscription?.let { if (it.introductoryPriceAmountMicros > 0L) it.introductoryPrice else it.price })
                    ?: 9.95.priceWithCurrencyCode()
                annualText = (annualSubscription?.let { if (it.introductoryPriceAmountMicros > 0L) it.introductoryPrice else it.price })
                    ?: 59.4.priceWithCurrencyCode()
                lifetimeText = (lifetimeSubscription?.let { if (it.introductoryPriceAmountMicros > 0L) it.introductoryPrice else it.price })
                    ?: 29.99.priceWithCurrencyCode()
                // Without details the trial length comes from preferences: monthly defaults to 0,
                // which becomes null (no trial); annual defaults to 14.
                monthlyFreeTrial = monthlySubscription.let { details ->
                    if (details != null) getFreeTrialDays(details)
                    else prefs().getInt("monthlyFreeTrial", 0).takeIf { it > 0 }
                }
                annualFreeTrial = annualSubscription.let { details ->
                    if (details != null) getFreeTrialDays(details)
                    else prefs().getInt("annualFreeTrial", 14).takeIf { it > 0 }
                }
            }

            // Card prices come only from preferences, with the same defaults as the Google branch.
            PaymentMethod.CARD -> {
                monthly = prefs().getDouble("monthlySubscriptionPrice", 9.95)
                annual = prefs().getDouble("annualSubscriptionPrice", 59.4)
                monthlyText = monthly.priceWithCurrencyCode()
                annualText = annual.priceWithCurrencyCode()
                lifetimeText =
                    prefs().getDouble("lifeTimeSubscriptionPrice", 29.99).priceWithCurrencyCode()
                monthlyFreeTrial = prefs().getInt("monthlyFreeTrial", 0).takeIf { it > 0 }
                annualFreeTrial = prefs().getInt("annualFreeTrial", 14).takeIf { it > 0 }
            }
        }

        // Annual cost spread over twelve months: 59.4 / 12 = 4.95.
        val monthlyOfAnnual = annual / 12
        val monthlyOfAnnualText = formatPricePerPeriod(annualText, monthlyOfAnnual)
        // Per-year wording applies when the config's pricing.annual_wording array lists the app
        // key, or the fixed key when the app has no custom flavor; any missing level gives false.
        val perYearWording = Dorderio.config?.optJSONObject("pricing")?.optJSONArray("annual_wording")
            ?.containsValue(if (hasCustomFlavor()) appKey else "dorderioFlyr") == true

        var then = if (perYearWording) formatString(R.string.then_s_per_year, annualText)
        else formatString(R.string.then_s_per_month_billed_annually, monthlyOfAnnualText)

        val tvPrice: View? = findViewById(R.id.tvPrice)
        val tvPrice2 = tvPrice as? TextView
        // Returns early when the sign-up layout has no price text view, leaving every other label
        // as it was.
        if (isSignUpVariant) {
            if (tvPrice2 == null) return

            if (annualFreeTrial != null) {
                val bUpgrade = findViewById<View>(R.id.bUpgrade) as TextView

                if (isCompactUpgrade()) {
                    findViewById<com.dorderio.core.view.TextView>(R.id.tvTryForFree).visibility =
                        View.VISIBLE
                    findViewById<com.dorderio.core.view.TextView>(R.id.tvTryForFree).text =
                        quantityString(R.plurals.p_day_free_trial_capitalized, annualFreeTrial)
                    bUpgrade.setText(R.string.action_continue)
                } else {
                    bUpgrade.text = quantityString(R.plurals.p_try_d_days_for_free, annualFreeTrial)
                }
            } else {
                // INVISIBLE keeps the space of the hidden label, and without a trial the price
                // line drops the "then" wording.
                findViewById<com.dorderio.core.view.TextView>(R.id.tvTryForFree).visibility =
                    View.INVISIBLE
                then = formatString(R.string.s_per_year, annualText)
            }

            tvPrice2.text = then
        } else {
            // A non-null tag on tvBestValue marks the CTA variant; limitToProduct sets that tag to
            // a product id, which the SKU comparisons below test.
            val isCTATestVariant = findViewById<com.dorderio.core.view.TextView>(R.id.tvBestValue).tag != null

            // Shows the selected plan's price; when that plan has a trial, it is formatted through
            // formatPricePerPeriod with an amount of 0.0.
            tvPrice2?.text =
                if (alternativeSelected) if (monthlyFreeTrial != null) formatPricePerPeriod(
                    monthlyText,
                    0.0
                ) else monthlyText else if (annualFreeTrial != null) formatPricePerPeriod(
                    annualText,
                    0.0
                ) else annualText

            if (monthlyFreeTrial != null) {
                findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceMonthly).text = quantityString(
                    if (isCompactUpgrade()) R.plurals.p_start_d_day_free_trial else R.plurals.p_day_free_trial_capitalized,
                    monthlyFreeTrial
                )
            } else {
                // In the CTA variant, the plan whose SKU equals the tag is labelled as free to
                // upgrade.
                if (isCTATestVariant && findViewById<com.dorderio.core.view.TextView>(
                        R.id.tvBestValue
                    ).tag == monthlySubscription?.sku
                ) {
                    findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceMonthly).setText(R.string.upgrade_for_free)
                } else {
                    findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceMonthly).setText(
                        if (isCompactUpgrade()) R.string.start_subscription else R.string.start_now
                    )
                }
            }

            if (annualFreeTrial != null) {
                findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceAnnually).text = quantityString(
                    if (isCompactUpgrade()) R.plurals.p_start_d_day_free_trial else R.plurals.p_day_free_trial_capitalized,
                    annualFreeTrial
                )
            } else {
                if (isCTATestVariant && findViewById<com.dorderio.core.view.TextView>(
                        R.id.tvBestValue
                    ).tag == annualSubscription?.sku
                ) {
                    findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceAnnually).setText(R.string.upgrade_for_free)
                } else {
                    findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceAnnually).setText(
                        if (isCompactUpgrade()) R.string.start_subscription else R.string.start_now
                    )
                }
            }

            // The lifetime price appears only in layouts that have tvPriceForever.
            val tvPrice3 = findViewById<View?>(R.id.tvPriceForever) as? TextView
            tvPrice3?.text = formatString(R.string.for_only_s, lifetimeText)

            findViewById<com.dorderio.core.view.TextView>(R.id.tvBilledMonthly).text =
                if (monthlyFreeTrial != null) formatString(R.string.then_s_per_month, monthlyText)
                else formatString(
                    if (isCTATestVariant) R.string.s_per_month else R.string.s_per_month_no_free_trial,
                    monthlyText
                )
            findViewById<com.dorderio.core.view.TextView>(R.id.tvBilledAnnually).text =
                if (annualFreeTrial != null) then
                else formatString(
                    if (isCTATestVariant) R.string.s_per_year else R.string.s_per_year_no_free_trial,
                    annualText
                )

            // Savings compare the monthly share of the annual price with the monthly price; both
            // labels show the same value.
            val percentageSavings = Iab.savingPercent(monthlyOfAnnual, monthly)

            if (isCTATestVariant) {
                findViewById<com.dorderio.core.view.TextView>(R.id.tvBestValue).setText(
                    R.string.change_plan_keep_same_price
                )
            } else {
                findViewById<com.dorderio.core.view.TextView>(R.id.tvBestValue).text =
                    formatString(R.string.best_value_save_d, percentageSavings)
            }
            findViewById<com.dorderio.core.view.TextView>(R.id.tvSave).text =
                formatString(R.string.save_d, percentageSavings)
        }
    }

    /**
     * Limits the screen to one product: hides the spinner, forces Google billing, keeps only the
     * container of tvShutterstock in its group, hides the other plan and tags tvBestValue so
     * updatePrices treats the layout as the CTA variant.
     */
    override fun limitToProduct(product: String) {
        paymentSpinner?.visibility = View.GONE
        paymentMethod = PaymentMethod.GOOGLE

        val shutterstockContainer = findViewById<View?>(R.id.tvShutterstock)?.parent as? View
        val group = shutterstockContainer?.parent as? ViewGroup
        if (shutterstockContainer != null && group != null) {
            group.removeAllViews()
            group.addView(shutterstockContainer)
            group.requestLayout()
        }

        // Any id containing ".yearly." keeps the annual plan; every other id keeps the monthly
        // one.
        if (".yearly." in product) {
            findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceMonthly).visibility = View.GONE
            findViewById<com.dorderio.core.view.TextView>(R.id.tvBilledMonthly).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeMonthly).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeAnnually).setOnClickListener { purchase(product) }
        } else {
            findViewById<com.dorderio.core.view.TextView>(R.id.tvPriceAnnually).visibility = View.GONE
            findViewById<com.dorderio.core.view.TextView>(R.id.tvBilledAnnually).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeAnnually).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeMonthly).setOnClickListener { purchase(product) }
        }

        findViewById<com.dorderio.core.view.TextView>(R.id.tvBestValue).tag = product
        updatePrices()
    }

    /**
     * Each prefix drops the last dot segment, so "com.dorderio.pro.monthly.2" matches any id
     * starting "com.dorderio.pro.monthly"; branches are tested in order and unknown ids give null.
     */
    override fun detailsFor(product: String): SkuDetails? = when {
        product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.')) -> monthlySubscription
        product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.')) -> annualSubscription
        product.startsWith("pro.lifetime.1".substringBeforeLast('.'))
            || product.startsWith("com.dorderio.video.lifetime.1".substringBeforeLast('.')) -> lifetimeSubscription
        else -> null
    }

    /**
     * Accepts the payment methods dialog result only when the event id equals this activity's
     * hashCode, as sent in onCreateView; all other commands go to SubscriptionIab's handler.
     */
    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdExecuteAction") {
            if (event.id == hashCode()) {
                paymentMethod = event.data as PaymentMethod
            }
        } else {
            super<SubscriptionIab>.onEventMainThread(event)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode)
    }

    /**
     * Saves the two flags that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveToBundle(outState)

        outState.putBoolean("IGNORE_STOP", ignoreStop)
        outState.putBoolean("ALTERNATIVE_SELECTED", alternativeSelected)
    }

    /**
     * Refreshes billing on every start; clearing stopped also cancels a delayed finish queued by
     * onStop, since that check needs stopped to be true.
     */
    override fun onStart() {
        super.onStart()

        refresh(null)

        stopped = false
    }

    /**
     * Auto-advance runs only with more than one page; videos that stopVideo reset in onPause start
     * again if still in view.
     */
    override fun onResume() {
        super.onResume()

        if (count > 1)
            mainThreadHandler.postDelayed(pollRunnable, 5000L)

        val sv = scrollView
        if (sv != null && sv.scrollY > NO_OFFSET && !isCompactUpgrade()) {
            sv.getDrawingRect(visibleRect)

            playVideoIfVisible(findViewById<View?>(R.id.vv1))
            playVideoIfVisible(findViewById<NonFocusingVideoView?>(R.id.vv2))
            playVideoIfVisible(findViewById<NonFocusingVideoView?>(R.id.vv3))
        }
    }

    /**
     * In the sign-up flow, a stop that is not expected closes the screen after 500ms, unless the
     * activity restarted, is already closing, or has background tasks while still visible.
     */
    override fun onStop() {
        if (requiresSignUpVariant && !ignoreStop && !isFinishing) {
            stopped = true

            500L.delayedOnUiThread {
                if (!isClosing && stopped && (backgroundTasks().isEmpty() || !isActivityVisible()))
                    finish()
            }
        }

        super.onStop()
    }

    /**
     * Removing the runnable and stopping videos here pairs with onResume posting and replaying
     * them.
     */
    override fun onPause() {
        mainThreadHandler.removeCallbacks(pollRunnable)

        stopVideo(findViewById<View?>(R.id.vv1))
        stopVideo(findViewById<NonFocusingVideoView?>(R.id.vv2))
        stopVideo(findViewById<NonFocusingVideoView?>(R.id.vv3))

        super.onPause()
    }

    /**
     * Unregisters the scroll listener added in onCreateView and releases the billing helper.
     */
    override fun onDestroy() {
        scrollView?.viewTreeObserver?.removeOnScrollChangedListener(this)

        billingHelper.release()

        super.onDestroy()
    }

    /**
     * In the sign-up flow, leaving opens MainActivity with the session and new-user flags. For
     * users who are not premium it queues the notification worker 5 seconds later; the unique name
     * with KEEP means repeat calls do not queue it twice. LimitedOffer is reset on every finish.
     */
    override fun finish() {
        if (requiresSignUpVariant && !ignoreFinish) {
            val isNew = userPrefs().getBool("prefsKeyNew")

            launchActivity(
                this,
                MainActivity::class.java,
                "argStartSession" to true,
                "prefsKeyNew" to isNew
            )

            if ((!requiresOnboarding() || hasCustomFlavor()) && isNew)
                userPrefs().setBool("prefsKeyNew", false)

            if (!isPremium()) {
                WorkManager
                    .getInstance(this@UpgradeActivity)
                    .beginUniqueWork(
                        "FreeVersionNotificationWorker",
                        ExistingWorkPolicy.KEEP,
                        OneTimeWorkRequest.Builder(FreeVersionNotificationWorker::class.java)
                            .setInitialDelay(5L, TimeUnit.SECONDS)
                            .build()
                    )
                    .enqueue()
            }
        }

        LimitedOffer.reset()
        super.finish()
    }

    /**
     * Offers always use Google billing. Otherwise the spinner position is used directly as a
     * PaymentMethod ordinal. The setter only moves the spinner and reprices when a spinner exists.
     */
    override var paymentMethod: PaymentMethod
        get() = if (isOffer())
            PaymentMethod.GOOGLE
        else
            PaymentMethod.values()[paymentSpinner?.selectedItemPosition ?: 0]
        set(value) {
            paymentSpinner?.run {
                setSelection(value.ordinal)
                updatePrices(value)
            }
        }

    /**
     * The content gets 4dp of elevation when lifted, and also when unlifted in landscape unless it
     * is an offer.
     */
    override fun updateLift(lifted: Boolean) {
        toolbarContainer?.isSelected = lifted
        scrollView?.getChildAt(0)?.elevation = if (!lifted && (!isLandscape || isOffer())) 0f else dpToPxF(4f)
    }

    /**
     * Candidate ids come from remote config with a one-id default and are mapped through tracked.
     * The first candidate in list order that billing returned wins: for candidates [a, b] with
     * both returned, a is used.
     */
    override fun setDetails(details: List<SkuDetails>) {
        val m = remoteProducts("pro_plus_monthly", listOf("com.dorderio.pro.monthly.2")).map { it.tracked() }
        val y = remoteProducts("pro_plus_annual", listOf("com.dorderio.pro.yearly.2")).map { it.tracked() }

        monthlySubscription = details.asSequence().filter { it.sku in m }.sortedBy { m.indexOf(it.sku) }.firstOrNull()
        annualSubscription = details.asSequence().filter { it.sku in y }.sortedBy { y.indexOf(it.sku) }.firstOrNull()
        lifetimeSubscription = details.firstOrNull {
            it.sku == (if (isVideoApp()) "com.dorderio.video.lifetime.1" else "pro.lifetime.1").tracked()
        }

        // Only Google pricing uses SKU details, so card pricing is left as it is.
        val method = paymentMethod
        if (method == PaymentMethod.GOOGLE)
            updatePrices(method)
    }

    /**
     * The selected card is raised 16dp along the z axis with an animation; the other card goes
     * back to 0.
     */
    fun setPlanSelected(view: View, selected: Boolean) {
        view.isSelected = selected
        view.animate().translationZ(if (view.isSelected) dpToPxF(16f) else 0f)
    }

    /**
     * The number taken from the view's entry name keys both flag arrays and picks the raw
     * resource, so a view yielding 2 plays upgrade_2.
     */
    fun playVideoIfVisible(view: View?) {
        view ?: return

        try {
            val viewId = extractInt(view.resources.getResourceEntryName(view.id))!!

            // Once playback has been requested, later calls return at once until the video is
            // prepared. Only the error listener and stopVideo clear this flag.
            if (videoPlaying[viewId] && !videoStarted[viewId])
                return

            // Adds up tops while walking parents to the scroll view, giving the view's position in
            // scroll content; a view outside the scroll view ends in an exception caught below.
            val headerHeight = run {
                var offsetHeight = 0
                var v: View = view
                while (v != scrollView) {
                    offsetHeight += v.top
                    v = v.parent as View
                }
                offsetHeight
            }
            // Plays while the view's centre is inside the visible rect: offset 2000, height 400
            // gives centre 2200, which plays for a visible range of 1500 to 3100.
            val center = headerHeight + view.height / 2

            val shouldPlay = visibleRect.top < center && center < visibleRect.bottom

            (view as? VideoView)?.run {
                // Acts only when the desired state differs. A prepared video resumes; otherwise
                // the first request marks it playing, loops it on completion and loads its raw
                // resource.
                if (shouldPlay != isPlaying) {
                    if (!shouldPlay) {
                        pause()
                    } else if (videoStarted[viewId]) {
                        start()
                    } else {
                        videoPlaying.put(viewId, true)

                        setOnPreparedListener {
                            videoStarted.put(viewId, true)
                        }
                        setOnErrorListener { _, _, _ ->
                            videoPlaying.put(viewId, false)
                            true
                        }
                        setOnCompletionListener {
                            start()
                        }

                        val res = resourceId("upgrade_$viewId", "raw")

                        setVideoURI(parseUri("android.resource://$appPackageName/$res"))
                        start()
                    }
                }
            }
        } catch (e: Throwable) {
            logThrowable(6, e)
        }
    }

    /**
     * Returns the throwable it caught, or null. Clearing listeners and both flags makes the next
     * playVideoIfVisible load the video from scratch.
     */
    fun stopVideo(view: View?): Throwable? {
        var t: Throwable? = null

        (view as? VideoView)?.let {
            try {
                it.stopPlayback()

                val viewId = extractInt(it.resources.getResourceEntryName(it.id))!!

                it.setOnPreparedListener(null)
                it.setOnErrorListener(null)
                it.setOnCompletionListener(null)
                videoStarted.put(viewId, false)
                videoPlaying.put(viewId, false)
            } catch (e: Throwable) {
                logThrowable(6, e)
                t = e
            }
        }

        return t
    }

    /**
     * Offers two entries; resource 0 is passed because rows are inflated by hand below.
     */
    class PaymentMethodAdapter(context: Context) :
        ArrayAdapter<PaymentMethod>(context, 0, arrayOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)) {
        /**
         * The collapsed spinner reuses the dropdown row, so both look the same.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            getDropDownView(position, convertView, parent)

        /**
         * Reuses convertView when given, else inflates a row, and sets text1 to the method's
         * titleRes.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return (convertView
                ?: parent.inflate(R.layout.item_spinner_dropdown)).apply {
                findViewById<TextView>(android.R.id.text1).setText(getItem(position)!!.titleRes)
            }
        }
    }
}
