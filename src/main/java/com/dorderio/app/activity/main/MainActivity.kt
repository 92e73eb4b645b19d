/*
 * Hosts the main drawer and bottom-navigation screen, handles keyed Event objects through
 * onEventMainThread, and keeps the drawer header's profile, credit, incentive and avatar colours
 * in step with stored preferences. onCreate fills Config's screen and drawer tables and decides
 * whether a startup action is pending. onCreateView rebuilds the shared BottomTab.displayed list,
 * which later tab lookups index into, and wires the tabs and the FAB. Drawer entries pass through
 * shouldInterceptItem, which handles some of them directly; showItemScreen syncs the bottom tab,
 * clears the back stack, moves one-shot intent extras into the fragment's arguments and shows it.
 * createFlowPending carries a FAB-started request from an event into that next screen.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentContainerView
import androidx.work.WorkManager
import common.DrawerEntry
import common.ScreenId
import resources.accentColor
import resources.accentContrastColor
import resources.attributeColor
import resources.whitelabel as brandPrimaryColor
import resources.color
import resources.color as colorOf
import resources.dimen
import graphics.isLightColor
import resources.quantityString as plurals
import common.prefBoolean
import common.prefInt
import common.prefString
import resources.primaryColor
import common.remove as removePref
import resources.getString as string
import com.dorderio.app.utilities.userPrefs
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationBehavior
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation as LibraryBottomNavigation
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.applyPendingLanguageCode
import com.dorderio.app.utilities.canCreatePdfs
import com.dorderio.app.utilities.canCreateProjects
import com.dorderio.app.utilities.canScheduleToSocialMedia
import com.dorderio.app.utilities.canShowNotificationButton
import com.dorderio.app.utilities.isLibraryUnlocked as canUseBrandKit
import com.dorderio.app.utilities.activeCompany as company
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.userLocale as defaultLocale
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.hasSchedulerAccess
import com.dorderio.app.utilities.isPro as hasUnlimitedCredits
import com.dorderio.app.utilities.hasUnlimitedPdfs
import com.dorderio.app.utilities.isAmbassador
import com.dorderio.app.utilities.isCreditUser
import com.dorderio.app.utilities.isEnterpriseUser
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.isGuestMode as isGuest
import com.dorderio.app.utilities.hasActiveSubscription as isPaying
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isProductionServer
import com.dorderio.app.utilities.isSchedulerUnlocked
import com.dorderio.app.utilities.isLoggedIn as isSessionValid
import com.dorderio.app.utilities.isTeacher
import com.dorderio.app.utilities.isTeacherVerified
import com.dorderio.app.utilities.isTeamAdmin
import com.dorderio.app.utilities.isUpgradeCarouselHidden
import com.dorderio.app.utilities.learnMoreUrl
import com.dorderio.app.utilities.loadServices
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.openCompanyWebsite
import com.dorderio.app.utilities.openHelpCenter
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.startGuestInAppRegistrationFlow
import com.dorderio.app.utilities.suggestFeature
import com.dorderio.app.utilities.test.mainNavigationHeader
import com.dorderio.app.utilities.useAdaptableSize
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.app.widget.BadgeView
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.activity.removeScreen
import com.dorderio.core.activity.appLogoContainer
import com.dorderio.core.activity.centerPoint
import com.dorderio.core.activity.startScreen
import com.dorderio.core.base.Config
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.base.clearingBackStack
import com.dorderio.core.base.runDelayed as delayed
import com.dorderio.core.base.onUiThread
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Ambiance
import com.dorderio.core.util.AmbientCircleTransformation
import com.dorderio.core.util.Search
import com.dorderio.core.util.onLaidOut as afterLayout
import com.dorderio.core.util.attachTooltip
import com.dorderio.core.util.enumTitle
import com.dorderio.core.util.fromCamelCaseToTitleCase
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.loadUrl
import com.dorderio.core.util.picasso as picassoInstance
import com.dorderio.core.util.showTooltip
import com.dorderio.core.util.similarColors
import com.dorderio.core.util.currentScreenFragment
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.iToast as toastResource
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.core.view.TextView as CoreTextView
import com.dorderio.flyers.R
import graphics.KeyedTransformation as CircleTransformation
import extensions.argumentsOf
import f0.openUrl
import f0.putItem
import logging.logException
import config.ConfigLoader as BuildSettings
import extensions.addArguments
import system.notificationManager
import org.jetbrains.anko.childrenRecursiveSequence
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import views.setPaddingBottom as setBottomPadding
import graphics.withAlpha
import analytics.Analytics
import w.AppLinks

/**
 * Search callbacks are routed explicitly to the Search interface's default methods through
 * super<Search>, because the activity base class declares some of the same members.
 */
class MainActivity : Hilt_MainActivity(), Search {
    override fun drawerToggleContentDescription() = R.string.drawer_toggle_test_key

    /**
     * Maps view ids to the result of findViewById for findCachedView, so a cached view is reused
     * for the activity's lifetime.
     */
    private val viewCache = HashMap<Int, View?>()

    override val layoutId get() = R.layout.activity_main

    /**
     * Kotlin's getOrPut treats a stored null as missing, so an id that found no view is looked up
     * again on every call rather than staying null.
     */
    override fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    /**
     * Cleared in onCreate for restored instances and for most user kinds; while it is true,
     * onCreate runs one startup action and a flagged credit-change event opens account setup once
     * user details arrive.
     */
    var startupPending = true
    /**
     * Set from the FAB-driven convert and PDF-import events to whether the activity is resumed;
     * showItemScreen reads it, adds "argCreateFlow" (and "first_page" 1 on create screens) to the
     * next fragment, then resets it.
     */
    var createFlowPending = false

    /**
     * The drawer opens on start only when no format or video-project extra is waiting to be
     * handled and the user is not marked new in prefs.
     */
    override val shouldOpenDrawerOnStart: Boolean
        get() = !intent.hasExtra("argFormatToOpen") && !intent.hasExtra("argAddUriToVideoProject") && !prefBoolean(prefs, "prefsKeyNew")

    /**
     * The hamburger indicator shows only at a tab's root, with an empty back stack.
     */
    override val shouldShowDrawerIndicator get() = supportFragmentManager.backStackEntryCount == 0

    /**
     * Because isDrawerIndicatorEnabled is just !isAmbassador, the search action can appear only
     * for ambassadors, and then only if Search's own check also allows it.
     */
    override fun canShowSearchAction(): Boolean = !isDrawerIndicatorEnabled() && super<Search>.canShowSearchAction()

    override fun isDrawerIndicatorEnabled() = !isAmbassador

    override fun drawerToggleTestKey() = R.string.drawer_toggle_test_key

    /**
     * Checked top to bottom: ambassadors always get VIDEOS, even with a video-project extra. For
     * example, a PDF-capable user with no "argFormatToOpen" extra gets PDFS once
     * "prefsKeyHasCreatedABook" is set and IMPORT_PDF before that. The same user with that extra
     * falls through to CREATE.
     */
    override fun defaultItem(): DrawerEntry =
        when {
            isAmbassador -> DrawerItem.VIDEOS
            intent.hasExtra("argAddUriToVideoProject") -> DrawerItem.PROJECTS
            canCreatePdfs && !intent.hasExtra("argFormatToOpen") ->
                if (prefBoolean(prefs, "prefsKeyHasCreatedABook")) DrawerItem.PDFS else DrawerItem.IMPORT_PDF
            else -> DrawerItem.CREATE
        }

    /**
     * Both the app bar and the separate status-bar background view take the same selected state.
     */
    override fun setAppBarSelected(selected: Boolean) {
        appBarLayout?.isSelected = selected
        findViewById<View>(R.id.vStatusBarBackground).isSelected = selected
    }

    /**
     * Returns true when this method has handled the entry itself, for example by starting an
     * activity, running an upgrade or sign-in flow, or stacking a screen. Returns false to leave
     * the entry to the inherited drawer selection.
     */
    override fun shouldInterceptItem(item: DrawerEntry, centerPoint: Point?): Boolean {
        if (item === DrawerItem.SCHEDULE) {
            // With the scheduler locked, brand-kit users still pass through unless Cache.designs
            // is a loaded but empty list; null (not loaded yet) also passes. Everyone else is sent
            // to UnlockSchedulerActivity, and an OK result for request 6003 reselects SCHEDULE in
            // onActivityResult.
            if (!isSchedulerUnlocked) {
                if (canUseBrandKit) {
                    val designs = Cache.designs
                    if (designs == null || designs.isNotEmpty())
                        return false
                }
                startActivityForResult<UnlockSchedulerActivity>(6003)
                return true
            }
        } else if (item === DrawerItem.BRAND_ASSETS) {
            // Guests are sent to registration before the brand-kit check, so they never see the
            // upgrade prompt here. Users who have the brand kit fall through to return false.
            if (isGuest) {
                startGuestInAppRegistrationFlow(this)
                return true
            }
            if (!canUseBrandKit) {
                openUpgrade(this, "Unlock brand kit")
                return true
            }
        } else if (item === DrawerItem.SETTINGS) {
            startActivity<SettingsActivity>()
            return true
        } else if (item === DrawerItem.TEAM) {
            startActivity<TeamActivity>()
            return true
        } else if (item === DrawerItem.REPORT_ISSUE) {
            contactSupport(this)
            return true
        } else if (item === DrawerItem.REQUEST_FEATURE) {
            // Users who are neither pro nor ambassadors get the generic suggestion flow; pro users
            // and ambassadors go to support with the feature-request topic.
            if (!isPro && !isAmbassador)
                suggestFeature(this)
            else
                contactSupport(this, Support.FEATURE_REQUEST)
            return true
        } else if (item === DrawerItem.RATE) {
            startScreen(DialogScreen.RATE_APP)
            return true
        } else if (item === DrawerItem.HELP_CENTER) {
            openHelpCenter(this)
            return true
        } else if (item === DrawerItem.TERMS) {
            startActivity<WebContainerActivity>("text" to AppLinks.termsUrl)
            return true
        } else if (item === DrawerItem.PRIVACY) {
            startActivity<WebContainerActivity>("text" to AppLinks.privacyUrl)
            return true
        } else if (item === DrawerItem.IMPORT_PDF) {
            // When PDF import is not a bottom tab, it is shown as a stacked screen over PROJECTS,
            // which is selected first if nothing is selected yet. The screen is not re-pushed when
            // it is already current. When the tab is displayed, the entry falls through to false
            // and is selected like any tab.
            if (!BottomTab.IMPORT_PDF.isDisplayed()) {
                if (currentItem == null)
                    selectItem(DrawerItem.PROJECTS)

                if (currentFragment?.screenInfo != item.screenId)
                    showScreen(item.screenId, R.id.container, Transition.RIGHT, true)

                return true
            }
        } else if (item === DrawerItem.CONVERT) {
            // Same handling as IMPORT_PDF, for the convert screen.
            if (!BottomTab.CONVERT.isDisplayed()) {
                if (currentItem == null)
                    selectItem(DrawerItem.PROJECTS)

                if (currentFragment?.screenInfo != item.screenId)
                    showScreen(item.screenId, R.id.container, Transition.RIGHT, true)

                return true
            }
        } else if (item === DrawerItem.IMAGES && !BottomTab.IMAGES.isDisplayed()) {
            if (currentItem == null)
                selectItem(BottomTab.findDefaultTab().toDrawerItem())

            if (currentFragment?.screenInfo != item.screenId)
                showScreen(item.screenId, R.id.container, Transition.RIGHT, true)

            return true
        }

        return false
    }

    override fun onCreateView() {
        toolbar?.setNavigationContentDescription(mainNavigationHeader.button.hamburger.key)

        // Cache views for test interaction later
        for (item in DrawerItem.values()) {
            item.testKey?.set(getMenuItem(item))
        }

        val bottomNavigation = findCachedView(R.id.bottomNavigation) as AHBottomNavigation

        // Returning false ignores a reselection only when the current fragment is also the top
        // screen fragment. Reselecting while another fragment is on top calls selectItem again.
        // The origin point is the tab's horizontal centre at the navigation's top edge: a tab view
        // at left 200 with width 120 gives x = 260.
        val tabSelectedListener = { position: Int, wasSelected: Boolean ->
            if (wasSelected && currentFragment == currentScreenFragment)
                false
            else {
                val tab = BottomTab.displayed[position]
                val tabView = (findCachedView(R.id.bottomNavigation) as AHBottomNavigation).getViewAtPosition(position)

                if (!wasSelected)
                    // Analytics counts only switches to a different tab, not reselections.
                    Analytics.event("Bottom tab clicked", mapOf("tab" to enumTitle(tab)))

                val navigation = findCachedView(R.id.bottomNavigation) as AHBottomNavigation
                selectItem(tab.toDrawerItem(), Point(tabView.left + tabView.width / 2, navigation.top))
            }
        }

        // BottomTab.displayed is shared state, so it is cleared before refilling to keep a
        // recreated activity from duplicating tabs. Its order must match the items added below,
        // because positions from the tab listener and indexInDisplayed both index into it.
        BottomTab.displayed.clear()
        for (tab in BottomTab.values()) {
            if (tab.isDisplayed())
                BottomTab.displayed.add(tab)
        }

        bottomNavigation.setDefaultBackgroundColor(
            attributeColor(bottomNavigation.context, R.attr.colorBottomNavigation, colorOf(bottomNavigation, R.color.bottomNavigationBackground))
        )
        bottomNavigation.setTitleState(LibraryBottomNavigation.TitleState.ALWAYS_SHOW)

        // Text colours
        val newAccent = accentColor(bottomNavigation.context)
        val defaultAccent = colorOf(bottomNavigation, R.color.accent)
        if (newAccent != defaultAccent && bottomNavigation.accentColor == defaultAccent)
            bottomNavigation.accentColor = newAccent

        bottomNavigation.addItems(BottomTab.displayed.map { tab ->
            AHBottomNavigationItem(tab.toDrawerItem().titleId, tab.iconId, tab.colorId)
        })
        bottomNavigation.setOnTabSelectedListener { position, wasSelected -> tabSelectedListener(position, wasSelected) }

        (findCachedView(R.id.bottomNavigation) as AHBottomNavigation).j(findCachedView(R.id.bAddMain) as FloatingActionButton, 0)

        (findCachedView(R.id.bAddMain) as FloatingActionButton).setOnLongClickListener { view ->
            val textId = if (currentItem == DrawerItem.SCHEDULE)
                R.string.schedule_post
            else if (currentFragment?.screenInfo == Screen.IMPORT_PDF)
                R.string.import_a_pdf
            else
                R.string.create_new

            showTooltip(view, textId)
        }
        (findCachedView(R.id.bAddMain) as FloatingActionButton).setOnClickListener(FabClickListener.instance)

        (findCachedView(R.id.llDrawerFooterContent) as LinearLayout).visibility =
            if (isPro || isAmbassador) View.GONE else View.VISIBLE

        (findCachedView(R.id.bLearnMore) as LinearLayout?)?.setOnClickListener {
            openUrl(this@MainActivity, learnMoreUrl("inside%20app%20menu"))
        }

        // Flags a non-debug build that is not pointed at the production server.
        if (!BuildSettings.debug && !isProductionServer)
            toast(this, "Release build on test site")
    }

    override fun onDrawerHidden(drawerView: View) {
        setDrawerShown(false)
    }

    override fun onDrawerShown(drawerView: View) {
        // The credit line and incentive are refreshed each time the drawer opens, so they reflect
        // the latest stored credit.
        updateCredit()
        setDrawerShown(true)
    }

    /**
     * The notification badge is read from Dorderio.badgeCount whenever the menu is prepared; the
     * "cmdNewNotifications" event calls invalidateOptionsMenu to trigger this.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        (menu?.findItem(R.id.notifications)?.actionView?.findViewById<View>(R.id.badgeView) as? BadgeView)
            ?.badgeCount = Dorderio.badgeCount

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Dispatches on event.key; keys not listed here are ignored. event.flag and event.text carry
     * optional extras for some keys.
     */
    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdHideFab" -> {
                (findCachedView(R.id.bAddMain) as FloatingActionButton).hide()
            }
            "cmdNotifyCreditChanged" -> {
                // Only a flag of exactly true counts (flag is compared with == true). During a
                // pending startup, account setup opens only after user details have been fetched
                // successfully; the credit display is refreshed in every case.
                if (startupPending && event.flag == true) {
                    fetchUserDetails(this, onSuccess = { _, _ ->
                        startActivity<AccountSetupActivity>()
                    })
                }

                updateCredit()
            }
            "cmdNotifyProfileChanged" -> {
                updateProfile()

                // The avatar is reloaded only when the event asks for it, because showAvatar
                // refetches the picture.
                if (event.flag == true)
                    showAvatar()
            }
            "cmdNotifyProUnlocked" -> {
                updateScrollContainer()
            }
            "cmdCloseMainActivity" ->
                finish()
            "cmdShowFab" -> {
                // The optional text replaces the FAB's accessibility description before it is
                // shown.
                if (event.text != null)
                    (findCachedView(R.id.bAddMain) as ImageButton).contentDescription = event.text
                (findCachedView(R.id.bAddMain) as FloatingActionButton).show()
            }
            "cmdHideBottomNavigation" -> {
                try {
                    // Skipped when already hidden. The hide runs after layout because it uses the
                    // navigation's measured height. It goes through the CoordinatorLayout behavior
                    // when one is attached, so the behavior's own state stays consistent;
                    // otherwise it hides the view directly. Any failure is logged, not thrown.
                    if (!(findCachedView(R.id.bottomNavigation) as AHBottomNavigation).isHidden) {
                        afterLayout(findCachedView(R.id.bottomNavigation) as AHBottomNavigation) { navigation ->
                            @Suppress("UNCHECKED_CAST")
                            val behavior = (navigation.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
                                as? AHBottomNavigationBehavior<LibraryBottomNavigation>

                            if (behavior != null)
                                behavior.hideView(navigation, navigation.height, true)
                            else
                                navigation.hideBottomNavigation(true)
                        }
                    }
                } catch (e: Throwable) {
                    logException(5, e)
                }
            }
            "cmdShowConvertScreen" -> {
                // With a displayed convert tab, the tab is selected with the FAB centre as origin,
                // for example x 900 and width 112 give 956. createFlowPending is set only if the
                // activity is resumed. Without the tab, a convert fragment is pushed directly with
                // "argCreateFlow" set.
                if (BottomTab.CONVERT.isDisplayed()) {
                    createFlowPending = resumed
                    val fab = findCachedView(R.id.bAddMain) as FloatingActionButton
                    selectItem(
                        DrawerItem.CONVERT,
                        Point((fab.x + fab.width / 2f).toInt(), (fab.y + fab.height / 2f).toInt())
                    )
                } else {
                    val fragment = DrawerItem.CONVERT.screenId.create()
                    addArguments(fragment, "argCreateFlow" to true)
                    showFragment(fragment, R.id.container, Transition.RIGHT, true)
                }
            }
            "cmdNewNotifications" -> {
                if (canShowNotificationButton)
                    // Only menus that include the notifications button have a badge to refresh.
                    invalidateOptionsMenu() // For the badge with the number of unseen notifications
            }
            "cmdShowPdfImportOptions" -> {
                // Same branching as "cmdShowConvertScreen", for the PDF import screen.
                if (BottomTab.IMPORT_PDF.isDisplayed()) {
                    createFlowPending = resumed
                    val fab = findCachedView(R.id.bAddMain) as FloatingActionButton
                    selectItem(
                        DrawerItem.IMPORT_PDF,
                        Point((fab.x + fab.width / 2f).toInt(), (fab.y + fab.height / 2f).toInt())
                    )
                } else {
                    val fragment = DrawerItem.IMPORT_PDF.screenId.create()
                    addArguments(fragment, "argCreateFlow" to true)
                    showFragment(fragment, R.id.container, Transition.RIGHT, true)
                }
            }
            "cmdShowBottomNavigation" ->
                showBottomNavigationIfHidden()
        }
    }

    /**
     * Dialog screens posted as events are opened directly.
     */
    fun onEventMainThread(dialog: DialogScreen) {
        startScreen(dialog)
    }

    override fun onStart() {
        super.onStart()

        // indexInDisplayed relies on the list rebuilt in onCreateView; -1 means the tab is not
        // shown.
        val scheduleIndex = BottomTab.SCHEDULE.indexInDisplayed

        if (scheduleIndex > -1) {
            with(findCachedView(R.id.bottomNavigation) as AHBottomNavigation) {
                // Users without social scheduling, without scheduler access and without the
                // per-app unlock pref keyed by MicroApp.SOMP's name see "schedule post"; the
                // others see "my posts". refresh() redraws the changed item.
                getItem(scheduleIndex).setTitle(
                    if (!canScheduleToSocialMedia && !hasSchedulerAccess &&
                        !prefBoolean(userPrefs(), "prefsKeyProUnlockedForApp_${MicroApp.SOMP.name}")
                    ) R.string.schedule_post else R.string.my_posts
                )
                refresh()
            }
        }

        val brandAssetsTab = BottomTab.BRAND_ASSETS
        val brandAssetsIndex = brandAssetsTab.indexInDisplayed

        if (brandAssetsIndex > -1) {
            with(findCachedView(R.id.bottomNavigation) as AHBottomNavigation) {
                getItem(brandAssetsIndex).apply {
                    // Icon and title follow the same three cases that shouldInterceptItem uses for
                    // BRAND_ASSETS: the brand-kit tab itself, a sign-in prompt for guests, or an
                    // upgrade prompt.
                    setDrawable(
                        when {
                            canUseBrandKit -> brandAssetsTab.iconId
                            isGuest -> R.drawable.ic_person_24dp
                            else -> R.drawable.ic_arrow_upward_24dp
                        }
                    )
                    setTitle(
                        when {
                            canUseBrandKit -> brandAssetsTab.toDrawerItem().titleId
                            isGuest -> R.string.sign_in
                            else -> R.string.upgrade
                        }
                    )
                }
                refresh()
            }
        }

        // Header views are looked up again on each start and registered under their test keys.
        val vgProfile = (findNavigationHeader().findViewById<View>(R.id.vgDrawerHeaderBackground) as ViewGroup).getChildAt(0)
        val bCredit = findNavigationHeader().findViewById<View>(R.id.bCredit)
        val tvCompany = findNavigationHeader().findViewById<View>(R.id.bCompany) as? TextView

        mainNavigationHeader.button.profile.set(vgProfile)
        mainNavigationHeader.button.credits.set(bCredit)
        mainNavigationHeader.button.company.set(tvCompany)

        appLogoContainer?.let { container ->
            (container.findViewById<View>(R.id.ivAppLogo) as? ImageView)?.let { useAdaptableSize(it, true) }
        }

        vgProfile.setOnClickListener {
            if (isGuest)
                startGuestInAppRegistrationFlow(this@MainActivity)
            else
                startActivity<EditProfileActivity>()
        }

        // The progress indicator stays visible until fetchCredit calls back, and then the credit
        // screen opens. The drawer closes right away without waiting for that.
        bCredit?.setOnClickListener {
            setProgressVisibility(View.VISIBLE)
            fetchCredit(this@MainActivity) {
                setProgressVisibility(View.GONE)
                startActivity<AvailableCreditActivity>()
            }
            closeDrawer()
        }

        // The company link is shown only to enterprise users. The app logo becomes a second link
        // to the company website only in that visible case.
        tvCompany?.apply {
            visibility = if (isEnterpriseUser) View.VISIBLE else View.GONE
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            text = company.name
            setOnClickListener {
                openCompanyWebsite(this@MainActivity)
            }

            if (visibility == View.VISIBLE) {
                appLogoContainer?.setOnClickListener {
                    openCompanyWebsite(this@MainActivity)
                }
            }
        }

        // A non-null result means the header could not be filled. In that case the stored email is
        // dropped, an error toast is shown and the user is logged out silently.
        if (updateProfile() != null) {
            removePref(userPrefs(), "user_email")
            toastResource(this, R.string.terrible_failure)
            logOut(this, LogOutFlow.SILENT)
        }

        showAvatar()

        updateCredit()

        // Runs only for users not marked new, or after a redirect from guest mode. After 300 ms
        // the purchase monitor is invoked only if the activity is still resumed, but it is cleared
        // either way, so it runs at most once.
        if (!prefBoolean(prefs, "prefsKeyNew") || intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false))
            delayed(300L) {
                if (resumed)
                    Dorderio.monitorPurchases?.invoke(this)

                Dorderio.monitorPurchases = null
            }

        // The "first_auth" pref is removed as it is read, so the analytics event fires once per
        // authentication.
        if (prefBoolean(userPrefs(), "first_auth")) {
            removePref(userPrefs(), "first_auth")
            Analytics.event("User authed")
        }

        // Any scheduled free-version reminder and its notification are cancelled each time this
        // screen starts.
        WorkManager.getInstance(this).cancelUniqueWork("FreeVersionNotificationWorker")
        notificationManager(this).cancel(FreeVersionNotificationWorker.notificationId)

        // Guests have no session, so only non-guests with an invalid session are logged out.
        if (!isSessionValid && !isGuest)
            logOut(this, LogOutFlow.SILENT)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        itemsById[menuItem.itemId]?.let { item ->
            Analytics.event("Drawer item clicked", mapOf("tab" to fromCamelCaseToTitleCase(item.name)))
        }

        // The drawer analytics event is logged before normal item handling, and only for ids found
        // in itemsById.
        return onItemClicked(menuItem, centerPoint)
    }

    override fun onNewIntent(intent: Intent?) {
        var item: DrawerEntry? = null

        if (intent != null) {
            // The new intent's extras are merged into the current intent first, so later reads of
            // intent (for example in showItemScreen) see them.
            this.intent?.putExtras(intent)
            val index = intent.getIntExtra("extra_drawer_item", -1)
            // The drawer index is bounds-checked against Config.drawerItems. It is then removed
            // from the incoming intent so that intent does not replay the selection.
            if (index > -1 && index < Config.drawerItems.size)
                item = Config.drawerItems[index]
            intent.removeExtra("extra_drawer_item")
        }

        super.onNewIntent(intent)

        if (item != null) {
            // A user who cannot create PDFs is not re-navigated to an import or convert screen
            // that is already showing. Otherwise the selection is posted to the UI thread after
            // super.onNewIntent.
            if (!canCreatePdfs && (item.screenId == Screen.IMPORT_PDF || item.screenId == Screen.CONVERT) &&
                item.screenId == currentFragment?.screenInfo
            ) return

            onUiThread {
                selectItem(item)
            }
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem?) = super<Search>.onMenuItemActionExpand(item)

    override fun onMenuItemActionCollapse(item: MenuItem?) = super<Search>.onMenuItemActionCollapse(item)

    override fun onQueryTextSubmit(query: String?) = super<Search>.submitQuery(query, true)

    override fun onQueryTextChange(newText: String?) = super<Search>.onQueryTextChange(newText)

    /**
     * Returning true consumes suggestion highlights, so SearchView does not update the query on
     * selection.
     */
    override fun onSuggestionSelect(position: Int) = true

    /**
     * Search handles the click, and true stops SearchView's default handling.
     */
    override fun onSuggestionClick(position: Int): Boolean {
        super<Search>.onSuggestionClick(position)
        return true
    }

    override var searchText: String = ""

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The current query is written under "search_text" after the base state.
        outState.putString("search_text", searchText)
    }

    override var searchView: SearchView? = null
    override var searchAction: MenuItem? = null
    override var placeholder: MenuItem? = null

    /**
     * Search's setup result is ignored; the menu's creation result from super.onCreateOptionsMenu
     * is passed on instead.
     */
    override fun setUpSearch(created: Boolean, menu: Menu?, position: Int, searchKey: String?, textKey: String?): Boolean {
        super<Search>.setUpSearch(created, menu, position, searchKey, textKey)
        return created
    }

    override fun createSearchAdapter() = super<Search>.createSearchAdapter()

    /**
     * The notifications menu takes precedence. The profile menu is used only when the drawer
     * indicator is on, which means for non-ambassadors.
     */
    override fun getMenuResId() = when {
        canShowNotificationButton -> R.menu.search_and_notifications_and_profile
        isDrawerIndicatorEnabled() -> R.menu.search_and_profile
        else -> R.menu.search
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val created = super.onCreateOptionsMenu(menu)

        if (menu != null) {
            menu.findItem(R.id.profile)?.let {
                MenuItemCompat.setContentDescription(it, mainNavigationHeader.button.profile.key)
            }
            menu.findItem(R.id.notifications)?.let { item ->
                MenuItemCompat.setContentDescription(item, mainNavigationHeader.button.notifications.key)
                // A custom action view does not route clicks to onOptionsItemSelected, so
                // NotificationClickListener forwards them there explicitly.
                item.actionView?.setOnClickListener(NotificationClickListener(item, this))
                item.actionView?.let { attachTooltip(it, item.title) }
            }
        }

        return setUpSearch(
            created,
            menu,
            searchKey = mainNavigationHeader.button.search.key,
            textKey = mainNavigationHeader.textField.search.key
        )
    }

    /**
     * The profile action opens the drawer instead of a separate profile screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.notifications -> {
            startActivity<NotificationsActivity>()
            true
        }
        R.id.profile -> {
            drawerLayout.openDrawer(GravityCompat.START)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config's screen and drawer tables are filled before super.onCreate runs. onNewIntent's
        // drawer-index lookup reads Config.drawerItems.
        Config.screens = Screen.values().toList().toTypedArray<ScreenId>()
        Config.drawerItems = DrawerItem.values().toList().toTypedArray<DrawerEntry>()

        // The search state is restored before the base creation.
        super<Search>.restoreSearchState(savedInstanceState)

        super.onCreate(savedInstanceState)

        // The session-start extra is consumed once, so a recreated activity does not report
        // another foreground start.
        if (intent.getBooleanExtra("argStartSession", false)) {
            intent.removeExtra("argStartSession")

            Config.activityListener?.onAppForeground(this, false)
        }

        // Startup stays pending only for a fresh launch of a free, non-pro user who cannot make
        // PDFs, is not an ambassador and is not an unverified teacher. In the last branch, the
        // new-user extra is removed at once, or, when a language change is pending, only after the
        // forced change and a successful credit fetch.
        if (savedInstanceState != null)
            startupPending = false
        else if (!canCreatePdfs && !isAmbassador && (!isTeacher || isTeacherVerified)) {
            if (!isFreeUser || isPro)
                startupPending = false
        } else {
            startupPending = false

            val newUser = intent.getBooleanExtra("prefsKeyNew", false)

            if (prefString(prefs, "prefsKeyPendingLanguageCode").isNotEmpty()) {
                applyPendingLanguageCode(this, onForced = {
                    if (newUser) {
                        fetchCredit(this) { credit ->
                            if (credit != null)
                                intent.removeExtra("prefsKeyNew")
                        }
                    }
                })
            } else if (newUser)
                intent.removeExtra("prefsKeyNew")
        }

        // At most one startup action runs, in this order: account setup for new users, then a
        // stored setup dialog looked up by enum name, then an incentive claim from the intent.
        if (startupPending) {
            if (prefBoolean(prefs, "prefsKeyNew"))
                startActivity<AccountSetupActivity>()
            else if (prefs.contains("prefsKeySetupDialogOnStart"))
                startScreen(DialogScreen.valueOf(prefString(prefs, "prefsKeySetupDialogOnStart")))
            else if (intent.hasExtra("argIncentive"))
                Incentive.valueOf(intent.getStringExtra("argIncentive")!!).claim(this)
        }
    }

    override fun updateMenuItems() {
        super.updateMenuItems()

        // The team entry is shown to non-enterprise users and to enterprise team admins, but never
        // to ambassadors. Help center appears only when a URL is configured.
        getMenuItem(DrawerItem.TEAM)?.isVisible = (!isEnterpriseUser || isTeamAdmin) && !isAmbassador
        getMenuItem(DrawerItem.HELP_CENTER)?.isVisible = AppLinks.helpCenterUrl != null
    }

    override fun showItemScreen(fragment: ScreenFragment, centerPoint: Point?) {
        // PROJECTS maps to the PDFS tab for PDF-capable users, and PDFS maps to PROJECTS for
        // project-only users. Every other current item needs a BottomTab with the same name, or
        // valueOf throws IllegalArgumentException.
        val tab = if (currentItem == DrawerItem.PROJECTS && canCreatePdfs)
            BottomTab.PDFS
        else if (currentItem == DrawerItem.PDFS && !canCreatePdfs && canCreateProjects)
            BottomTab.PROJECTS
        else
            BottomTab.valueOf(currentItem!!.name)

        val index = tab.indexInDisplayed

        // The tab is moved without a listener callback, and only when it differs, so showing the
        // screen does not trigger another selection.
        if (index != (findCachedView(R.id.bottomNavigation) as AHBottomNavigation).currentItem)
            (findCachedView(R.id.bottomNavigation) as AHBottomNavigation).setCurrentItem(index, false)

        // Flag the back stack as being cleared while popping it
        clearingBackStack = true
        // The flag is cleared again right after the clear call returns.
        clearBackStack(supportFragmentManager, null)
        clearingBackStack = false

        val screen = fragment.screenInfo

        if (screen == Screen.USER_PROJECTS) {
            // Video-project extras are copied into the fragment once and then removed from the
            // intent, so later tab switches do not reapply them.
            if (intent.hasExtra("argAddUriToVideoProject")) {
                addArguments(
                    fragment,
                    "argAddUriToVideoProject" to intent.getStringExtra("argAddUriToVideoProject"),
                    "argExtension" to intent.getStringExtra("argExtension"),
                    "argFromImage" to intent.getBooleanExtra("argFromImage", false),
                    "argFromGif" to intent.getBooleanExtra("argFromGif", false),
                    "argAsSticker" to intent.getBooleanExtra("argAsSticker", false)
                )
                intent.removeExtra("argAddUriToVideoProject")
                intent.removeExtra("argExtension")
                intent.removeExtra("argFromImage")
                intent.removeExtra("argFromGif")
                intent.removeExtra("argAsSticker")
            }
        } else if (screen == Screen.CREATE || screen == Screen.MORE) {
            // "first_page" wins over "argFormatToOpen", and a pending create flow forces page 1.
            // Only "argFormatToOpen" is removed afterwards; "first_page" stays in the intent.
            if (intent.hasExtra("first_page"))
                argumentsOf(fragment).putInt("first_page", intent.getIntExtra("first_page", 1))
            else if (intent.hasExtra("argFormatToOpen"))
                argumentsOf(fragment).putString("argFormatToOpen", intent.getStringExtra("argFormatToOpen"))

            if (createFlowPending)
                argumentsOf(fragment).putInt("first_page", 1)

            intent.removeExtra("argFormatToOpen")
        } else if (screen == Screen.CONVERT && intent.hasExtra("argAction")) {
            putItem(fragment, intent.getStringExtra("item"))
            argumentsOf(fragment).putString("argAction", intent.getStringExtra("argAction"))
            intent.removeExtra("argAction")
        }

        // The create flow is consumed by whichever screen is shown next.
        if (createFlowPending) {
            argumentsOf(fragment).putBoolean("argCreateFlow", true)
            createFlowPending = false
        }

        showFragment(fragment, R.id.container, Transition.FADE, false)
    }

    /**
     * A bottom inset above zero switches the navigation to translucent mode, followed by a redraw
     * and a re-applied translation setting. For example, bottom 48 also gives the drawer footer 48
     * px of bottom padding and the container a bottom margin of -48. The status-bar background
     * takes the top inset as its height and is shifted up by the same amount.
     */
    override fun onInsetsChanged(left: Int, top: Int, right: Int, bottom: Int) {
        with(findCachedView(R.id.bottomNavigation) as AHBottomNavigation) {
            s2 = bottom
            val translucent = bottom > 0

            if (translucent != isTranslucentNavigationEnabled) {
                setTranslucentNavigationEnabled(translucent)
                refresh()
                setBehaviorTranslationEnabled(isBehaviorTranslationEnabled)
            }
        }

        (findCachedView(R.id.bottomNavigation) as AHBottomNavigation).j(findCachedView(R.id.bAddMain) as FloatingActionButton, bottom)
        setBottomPadding(findCachedView(R.id.llDrawerFooter) as LinearLayout, bottom)

        val statusBarBackground = findViewById<View>(R.id.vStatusBarBackground)

        if (statusBarBackground.layoutParams.height != top) {
            statusBarBackground.layoutParams.height = top
            statusBarBackground.translationY = -top.toFloat()
            statusBarBackground.requestLayout()
        }

        val container = findViewById<View>(R.id.container)
        val params = container.layoutParams as ViewGroup.MarginLayoutParams

        if (params.bottomMargin != -bottom) {
            params.bottomMargin = -bottom
            container.requestLayout()
        }
    }

    /**
     * The navigation height counts only when the bar is visible and not hidden; otherwise the
     * offset is 0.
     */
    override fun contentBottomOffset(): Int {
        val bottomNavigation = findCachedView(R.id.bottomNavigation) as AHBottomNavigation?
        var offset = 0

        if (bottomNavigation != null && bottomNavigation.visibility == View.VISIBLE &&
            !(findCachedView(R.id.bottomNavigation) as AHBottomNavigation).isHidden
        ) offset += dimen(R.dimen.bottom_navigation_height)

        return offset
    }

    /**
     * "Learn more" is shown only to users who are neither ambassadors nor pro, in English, Spanish
     * or Portuguese locales. Everything else depends on the credit view being present in the
     * header.
     */
    fun updateCredit() {
        (findCachedView(R.id.bLearnMore) as LinearLayout?)?.visibility =
            if (!isAmbassador && !isPro && listOf("en", "es", "pt").contains(defaultLocale.language))
                View.VISIBLE
            else
                View.GONE

        val credit = prefInt(userPrefs(), "prefsKeyCredit")

        (findNavigationHeader().findViewById<View>(R.id.bCredit) as? TextView)?.apply {
            val guest = isGuest
            // PDF-capable users see credits unless their PDFs are unlimited. Other users see them
            // only without unlimited credits, and only if they are credit users or not paying. For
            // example, a non-pro subscriber who is not a credit user sees none. Guests never see
            // credits.
            val showCredit = !guest &&
                if (canCreatePdfs) !hasUnlimitedPdfs else !hasUnlimitedCredits && (isCreditUser || !isPaying)

            text = plurals(R.plurals.p_credits, credit)

            visibility = if (showCredit) View.VISIBLE else View.GONE

            val incentive = if (guest) null else Incentive.available()

            // When an incentive exists, its button is always shown and wired to claim it, but the
            // explanatory text follows showCredit. Without an incentive, both views are hidden.
            if (incentive != null) {
                (findCachedView(R.id.bMoreCredit) as CoreTextView).setOnClickListener {
                    incentive.claim(this@MainActivity)
                    closeDrawer()
                }

                (findCachedView(R.id.tvMoreCredit) as CoreTextView).text =
                    plurals(R.plurals.p_want_d_more_credits_q, incentive.value)
                (findCachedView(R.id.bMoreCredit) as CoreTextView).setText(incentive.buttonText)
                (findCachedView(R.id.tvMoreCredit) as CoreTextView).visibility =
                    if (showCredit) View.VISIBLE else View.GONE
                (findCachedView(R.id.bMoreCredit) as CoreTextView).visibility = View.VISIBLE
            } else {
                (findCachedView(R.id.tvMoreCredit) as CoreTextView).visibility = View.GONE
                (findCachedView(R.id.bMoreCredit) as CoreTextView).visibility = View.GONE
            }
        }
    }

    /**
     * Returns the Throwable caught while filling the name and email, or null on success. onStart
     * treats a non-null result as a broken profile.
     */
    fun updateProfile(): Throwable? {
        var error: Throwable? = null

        try {
            (findNavigationHeader().findViewById<View>(R.id.tvName) as TextView).text =
                if (isGuest) string(R.string.sign_in) else prefString(userPrefs(), "username")

            (findNavigationHeader().findViewById<View>(R.id.tvEmail) as TextView).apply {
                // Guests get no email line; an empty stored email also hides the view.
                val email: CharSequence = if (isGuest) "" else prefString(userPrefs(), "user_email")
                text = email
                visibility = if (email.isEmpty()) View.GONE else View.VISIBLE
            }
        } catch (e: Throwable) {
            error = e
            logException(6, e)
        }

        return error
    }

    fun updateScrollContainer() {
        // The carousel shows only for items that use it, at a tab's root, and when the user has
        // not hidden it.
        val item = currentItem as? DrawerItem
        val showUpgradeCarousel = item != null && item.showUpgradeCarousel &&
            supportFragmentManager.backStackEntryCount == 0 && !isUpgradeCarouselHidden

        // The container appears for items that use it, except for carousel items while the
        // carousel is suppressed. Its height depends on the item.
        if (item != null && item.showScrollContainer && (showUpgradeCarousel || !item.showUpgradeCarousel)) {
            val scrollContainer = findCachedView(R.id.scrollContainer) as FragmentContainerView
            val selected = currentItem
            scrollContainer.layoutParams.height = dimen(
                when {
                    selected == DrawerItem.IMPORT_PDF -> R.dimen.import_container_scrollable_height
                    selected == DrawerItem.PROJECTS || selected == DrawerItem.PDFS || selected == DrawerItem.VIDEOS ->
                        R.dimen.upgrade_carousel_height
                    else -> R.dimen.profile_container_height
                }
            )
            val wasGone = scrollContainer.visibility == View.GONE
            scrollContainer.visibility = View.VISIBLE

            val params = coordinatorLayout!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams
            var margin = 0

            // Without the carousel, the content is pulled up over the container. For example, top
            // 168, app bar height 56 and container height 200 give a top margin of -88; with the
            // carousel the margin stays 0.
            if (!showUpgradeCarousel) {
                val appBarOffset = if (scrollContainer.top > 0) ToolbarActivity.appBarHeight else 0
                margin = scrollContainer.top - appBarOffset - scrollContainer.layoutParams.height
            }

            if (params.topMargin != margin) {
                params.topMargin = margin
                coordinatorLayout!!.requestLayout()
            }

            // setScrollContainerShown is called only on a visibility change, in both branches.
            if (wasGone)
                setScrollContainerShown(true)
        } else {
            val scrollContainer = findCachedView(R.id.scrollContainer) as FragmentContainerView

            if (scrollContainer.visibility == View.VISIBLE) {
                scrollContainer.visibility = View.GONE
                (coordinatorLayout!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                coordinatorLayout!!.requestLayout()
                setScrollContainerShown(false)
            }
        }

        // The carousel fragment is removed when it is not wanted, and it is added only when no
        // fragment with its "_0" tag exists, which avoids duplicates.
        if (!showUpgradeCarousel)
            removeScreen(Screen.UPGRADE_CAROUSEL)
        else if (supportFragmentManager.findFragmentByTag("${Screen.UPGRADE_CAROUSEL.name}_0") == null)
            showScreen(Screen.UPGRADE_CAROUSEL, R.id.scrollContainer)
    }

    /**
     * Runs the shared toolbar refresh and the scroll-container update on every call.
     */
    override fun updateToolbarState(open: Boolean) {
        super.updateToolbarState(open)

        setProgressVisibility(View.GONE)
        updateScrollContainer()

        (findCachedView(R.id.bottomNavigation) as AHBottomNavigation)
            .setBehaviorTranslationEnabled(currentFragment?.screenInfo != Screen.IMPORT_PDF)

        // When open is false, the navigation bar is restored. When open is true, services are
        // loaded on demand if the cache is empty, except on CREATE and MORE.
        if (!open)
            showBottomNavigationIfHidden()
        else {
            val item = currentItem
            if (item != DrawerItem.CREATE && item != DrawerItem.MORE && Cache.services.isEmpty())
                loadServices(this)
        }

        // The FAB is hidden when open is false, or whenever keepFabHidden is set.
        if (!open || keepFabHidden) {
            (findCachedView(R.id.bAddMain) as FloatingActionButton).hide()
        }
    }

    fun showAvatar() {
        var defaultBackgroundColor = attributeColor(this, R.attr.colorDrawerHeader, color(this, R.color.drawerHeader))
        val brandColor = brandPrimaryColor(this)

        // When a brand colour exists and the themed header is close to the primary colour, the
        // brand colour replaces the header colour but keeps its alpha. For example, a header of
        // 0xCC112233 keeps alpha 0xCC.
        if (brandColor != null && similarColors(defaultBackgroundColor, primaryColor(this))) {
            // Keep the alpha of the themed header colour
            defaultBackgroundColor = withAlpha(brandColor.toInt(), defaultBackgroundColor shr 24 and 0xff)
            findNavigationHeader().findViewById<View>(R.id.vgDrawerHeaderBackground).setBackgroundColor(defaultBackgroundColor)
        }

        // The text colour defaults to the accent contrast when the background is close to the
        // accent, otherwise to black on light backgrounds and white on dark ones. The credit view
        // keeps its own text colour.
        fun setHeaderColors(
            backgroundColor: Int = defaultBackgroundColor,
            textColor: Int = if (similarColors(backgroundColor, accentColor(this)))
                accentContrastColor(this)
            else if (isLightColor(backgroundColor))
                Color.BLACK
            else
                Color.WHITE
        ) {
            findNavigationHeader().findViewById<View>(R.id.vgDrawerHeaderBackground).setBackgroundColor(backgroundColor)

            for (view in findNavigationHeader().childrenRecursiveSequence()) {
                if (view.id != R.id.bCredit)
                    (view as? TextView)?.setTextColor(textColor)
            }
        }

        val url = prefString(userPrefs(), "profile_picture").trim()

        // Without a picture URL, the default image is used with a fixed transformation key and the
        // themed header colours.
        if (url.isEmpty()) {
            setHeaderColors()

            loadResource(R.drawable.profile_bike)
                .transform(CircleTransformation("avatar_default"))
                .into(findNavigationHeader().findViewById<View>(R.id.ivUser) as ImageView)
        } else {
            // The cached copy is invalidated so a changed picture at the same URL is fetched
            // again.
            picassoInstance().invalidate(url)

            val request = loadUrl(url)
            // Free, non-pro users get a header colour taken from the picture's dark vibrant tone,
            // with white or accent-contrast text. Other users keep the themed header colours. Both
            // transformation keys include the URL.
            val transformation: CircleTransformation = if (isFreeUser && !isPro) {
                AmbientCircleTransformation("avatar_ambient_$url", defaultBackgroundColor, Ambiance.DARK_VIBRANT) { color ->
                    setHeaderColors(
                        color,
                        if (similarColors(color, accentColor(this))) accentContrastColor(this) else Color.WHITE
                    )
                }
            } else {
                setHeaderColors()
                CircleTransformation("avatar_$url")
            }

            request.transform(transformation)
                .fit()
                .centerCrop()
                .into(findNavigationHeader().findViewById<View>(R.id.ivUser) as ImageView)
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // Any back-stack change brings a hidden bottom bar back.
        showBottomNavigationIfHidden()
    }

    /**
     * Restores the bar with animation only if it is hidden; any failure is logged instead of
     * thrown.
     */
    fun showBottomNavigationIfHidden() {
        try {
            if ((findCachedView(R.id.bottomNavigation) as AHBottomNavigation).isHidden)
                (findCachedView(R.id.bottomNavigation) as AHBottomNavigation).restoreBottomNavigation(true)
        } catch (e: Throwable) {
            logException(5, e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result for request 6002 reselects BRAND_ASSETS, and an OK result for request 6003
        // (from the scheduler unlock) reselects SCHEDULE; other results change nothing.
        if (requestCode == 6002 && resultCode == Activity.RESULT_OK)
            selectItem(DrawerItem.BRAND_ASSETS)
        else if (requestCode == 6003 && resultCode == Activity.RESULT_OK)
            selectItem(DrawerItem.SCHEDULE)
    }
}
