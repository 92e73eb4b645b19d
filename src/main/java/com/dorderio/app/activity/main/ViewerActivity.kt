/*
 * Shows a project's pages one per screen in a pager, with a sliding overlay of controls (edit,
 * fullscreen, page label, watermark) and an overview screen fragment that opens over the pages.
 * onCreate builds the Project from intent extras before calling super. It tries a serialized
 * project first, then a restricted template, then a template info, and for templates it also sets
 * isTemplate and requiredCredit. System UI visibility changes drive the overlay: when the status
 * bar returns, the overlay slides in and the overview opens; when the screen goes fullscreen, the
 * overlay slides out and the back stack is cleared. The edit button leads to PDF import, back to a
 * create flow, a more-apps screen, a credit screen or an upgrade prompt, depending on template
 * state and stored credit.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout

import analytics.Analytics
import config.AppInfo

import common.ScreenId
import resources.appResources
import resources.dimen as dimenPx
import resources.dp
import resources.format
import helpers.hostActivity
import common.getInt as int
import resources.integer as integerRes
import ui.navigationInset
import common.defaultPrefs as prefs
import ui.doOnApplyInsets as setOnApplyInsets
import resources.getString as stringRes

import com.dorderio.app.Screen
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasPremiumOrPdfOrVideo
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.importAndEditPdf
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.hasAnyPaidFeature as isPoweredUp
import com.dorderio.app.utilities.isUnrestrictedPdf
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.test.viewer
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.activity.reloadPages
import com.dorderio.core.activity.viewPager
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.makeImmersive
import com.dorderio.core.util.onLaidOutWhen
import com.dorderio.core.util.placeToaster as placeToasterRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken


import extensions.withArguments as withArgs

import kotlinx.android.synthetic.main.activity_viewer.*

import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.TemplateInfo

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

import showcase.ShowcaseTarget

import ui.setPageIndex
import ui.showShowcase
import ui.showcaseTarget

class ViewerActivity : PagerActivity() {
    companion object {
        /** Shows the overlay when the status bar comes back and hides it when it goes, ignoring changes less than 100 ms apart. */
        fun handleUiVisibility(activity: ViewerActivity, visibility: Int) {
            val now = System.currentTimeMillis()

            // lastToggleTime starts at 0, so the first change always passes. With changes at 1000
            // and 1050 ms, 1000 < 950 is false, so the second is dropped. onSaveInstanceState
            // resets the time to 0 so that a change right after restore is not swallowed.
            if (activity.lastToggleTime < now - 100) {
                activity.lastToggleTime = now

                // The fullscreen bit being clear means the status bar is showing again.
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    activity.animateOverlay(true)

                    // onResume sets this flag when it has already opened the overview itself, so
                    // the visibility change that follows does not stack a second overview.
                    if (activity.ignoreNextUiChange)
                        activity.ignoreNextUiChange = false
                    else
                        activity.showOverview()
                } else {
                    activity.ignoreNextUiChange = false

                    activity.animateOverlay(false)

                    // Clearing the back stack removes the overview fragment while the controls are
                    // hidden.
                    activity.supportFragmentManager.clearBackStack()
                }
            }
        }
    }

    /**
     * User id at creation, or the one restored from saved state. onResume compares it with the
     * current user id to decide whether to close.
     */
    private lateinit var viewerUserId: String
    private lateinit var project: Project
    /**
     * True only when the project was built from template extras. It hides the watermark, changes
     * the edit button flow and changes the page label.
     */
    private var isTemplate = false
    /**
     * Set only on a fresh, non-fullscreen creation and consumed once by onResume.
     */
    private var openOverviewOnResume = false
    private var ignoreNextUiChange = false

    /**
     * Target state of the last animateOverlay call. The inset listener reapplies it when the
     * bottom inset changes.
     */
    private var overlayVisible = false
    private var lastToggleTime = 0L
    /**
     * Bottom system window inset. A visible overlay is translated up by this amount so it sits
     * above the navigation bar.
     */
    private var bottomInset = 0

    /** Credits needed to unlock the viewed template for editing, 0 when none are needed. */
    private var requiredCredit = 0

    /**
     * A single-page template has nothing to navigate, so no overview opens. The fragment receives
     * the project as JSON and the current page, and it slides from the left in landscape and from
     * the top otherwise.
     */
    private fun showOverview() {
        if (isTemplate && project.pageCount <= 1)
            return

        val fragment = Screen.VIEWER_OVERVIEW.create()
        fragment.withArgs("argProject" to project.toJsonString())
        fragment.setPageIndex(currentPage)

        showScreenFragmentDefaults(
            fragment,
            R.id.container,
            if (isLandscape) Transition.LEFT else Transition.TOP,
            true
        )
    }

    override val layoutResId: Int
        get() = R.layout.activity_viewer

    override val pagesPerScreen: Int
        get() = 1

    /**
     * Adds one viewer page per project page. onPageFragmentAttached then hands each page fragment
     * the project JSON.
     */
    override fun updatePager() {
        for (page in project.pages)
            addPage(Screen.VIEWER_PAGE)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        viewer.button.fullscreen.set(bFullscreen)
        viewer.button.edit.set(bEdit)

        // In landscape the container becomes a side column, and the overlay gets start padding
        // equal to the overview size so its controls are not covered by that column.
        if (isLandscape) {
            container.layoutParams.apply {
                width = height
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            clOverlay.let {
                it.setPaddingRelative(dimenPx(R.dimen.viewer_overview_size), it.paddingTop, it.paddingEnd, it.paddingBottom)
            }
        }

        // Reapplied on every inset dispatch. Portrait uses full width and the container size plus
        // the top inset as height. Landscape uses full height and the container size plus the
        // navigation inset as width.
        container.setOnApplyInsets {
            layoutParams.width = if (!isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else dimenPx(R.dimen.viewer_overview_container_size) + it.navigationInset

            layoutParams.height = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else dimenPx(R.dimen.viewer_overview_container_size) + it.systemWindowInsetTop

            requestLayout()
        }

        clOverlay.setOnApplyInsets {
            // Stored for animateOverlay, which uses it as the visible translation.
            this@ViewerActivity.bottomInset = it.systemWindowInsetBottom

            (layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = it.systemWindowInsetLeft
                rightMargin = it.systemWindowInsetRight
            }

            requestLayout()

            // The watermark only grows to cover the bottom inset; it never shrinks below its
            // laid-out height.
            if (it.systemWindowInsetBottom > tvWatermark.height) {
                tvWatermark.layoutParams.height = it.systemWindowInsetBottom
                tvWatermark.requestLayout()
            }

            // Re-animating moves an already visible overlay to the new bottom inset.
            if (this@ViewerActivity.overlayVisible)
                this@ViewerActivity.animateOverlay(true)
        }

        tvWatermark.setText(R.string.powered_by_s.format(AppInfo.appName))

        // Paid users and templates get no watermark. For everyone else, tapping the watermark
        // opens the upgrade flow.
        if (hasPremiumOrPdfOrVideo || isUnrestrictedPdf || isPoweredUp || isTemplate)
            flWaterMark.visibility = View.GONE
        else
            tvWatermark.setOnClickListener { upgradeToDefault("Remove viewer watermark") }

        // For a single-page template the edit button is pinned to the parent's end and centred
        // vertically with 16 dp margins. The fullscreen button and the overview container are
        // hidden because there is nothing to browse.
        if (isTemplate && project.pageCount <= 1) {
            (bEdit.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                endToStart = ConstraintLayout.LayoutParams.UNSET
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                val margin = 16.dp
                topMargin = margin
                bottomMargin = margin
            }

            bFullscreen.visibility = View.GONE

            if (intent.getBooleanExtra("argCreateFlow", false))
                tvPage.visibility = View.GONE

            container.visibility = View.GONE
        } else {
            // Going fullscreen closes the overview, slides the controls away and enters immersive
            // mode. onBackStackChanged and onResume also restore immersive mode once the back
            // stack is empty.
            bFullscreen.setOnClickListener {
                supportFragmentManager.clearBackStack()
                animateOverlay(false)
                window.decorView.requestLayout()
                setImmersive()
            }
        }

        // Non-template projects go to PDF import. In a create flow the activity returns the
        // 1-based current page to its caller instead of opening anything.
        bEdit.setOnClickListener {
            if (!isTemplate)
                importAndEditPdf(project, "viewer_screen", true)
            else if (intent.getBooleanExtra("argCreateFlow", false)) {
                setResult(RESULT_OK, Intent().putExtra("argEditorCurrentPage", currentPage + 1))
                finish()
            } else if (!when {
                isFlyrVideoApp -> false

                isAppFlavorSet && intent.getBooleanExtra("argShowAll", false) ->
                    project.findFormat()?.let {
                        it.name in AppInfo.allowedDomains!! || Cache.formats.any { f ->
                            f.name in AppInfo.allowedDomains!! && f.accounts.any { a ->
                                a.name == it.name
                            }
                        }
                    } ?: false

                else -> true
            }
            ) {
                startActivity<MoreAppsActivity>()
                finish()
            } else {
                // Stored credit is compared with requiredCredit. A requirement of 0 always passes,
                // so free templates also go through the credit screen. For example, 3 coins
                // against 5 required logs the shortfall and opens the upgrade prompt instead.
                val coins = prefs().int("prefsKeyCredit")

                if (coins >= requiredCredit) {
                    startActivity(
                        intentFor<AvailableCreditActivity>(
                            "argRequiredCredit" to requiredCredit,
                            "argTemplate" to (intent.getStringExtra("argRestrictedTemplate") ?: intent.getStringExtra("argTemplate")),
                            "argLayoutFormat" to project.findFormat()?.toJsonString(),
                            "item" to intent.getIntExtra("item", 0),
                            "index" to currentPage
                        )
                    )
                    finish()
                } else {
                    Analytics.logEvent("Insufficient credits for template", mapOf(
                        "format" to project.findFormatName()!!, "template" to project.encodedId
                    ))

                    this@ViewerActivity.hostActivity.upgradeToDefault("Pick premium template")
                }
            }
        }

        placeToasterRes(bFullscreen, R.string.fullscreen)
        placeToasterRes(bEdit, if (project.isRawPdf) R.string.import_and_edit else R.string.edit)

        // The edit button is shown unless an extra hides it, and only for raw PDFs, users with Pro
        // access, or templates whose format name is known.
        if (
            !intent.getBooleanExtra("argHideImport", false) && (
                    // Is raw PDF, or has Pro access, or
                    project.isRawPdf || hasProAccess ||
                            // Is template with known format
                            isTemplate && project.findFormatName() != null
                    )
        )
            bEdit.show()
    }

    /**
     * Does not call super, so back closes the viewer directly instead of going through the
     * inherited back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Once the last fragment is popped, the screen returns to immersive mode.
     */
    override fun onBackStackChanged() {
        super.onBackStackChanged()

        if (supportFragmentManager.backStackEntryCount == 0)
            setImmersive()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored user id takes precedence over the current one, so the comparison in onResume
        // spans recreation.
        this.viewerUserId = savedInstanceState?.getString("argUserId") ?: com.dorderio.app.utilities.userId

        // The optional layout format supplies the name and page dimensions for templates. Without
        // it, widths and heights become 0.0 and the template's own format id or name is used.
        val layoutFormat = intent.extras
            ?.getDeserialized<CachedAccount>("argLayoutFormat", object : TypeToken<CachedAccount>() {})

        // project and isTemplate are assigned before super.onCreate, so view and pager setup that
        // runs from super sees them set. The first extra that deserializes wins.
        this.project =
            intent.extras
                ?.getDeserialized<Project>("argProject", object : TypeToken<Project>() {})
                ?: intent.extras
                    ?.getDeserialized<RestrictedTemplate>("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
                    ?.let { template ->
                        Project().apply {
                            encodedId = template.encodedId
                            templateId = template.id
                            projectFormat = layoutFormat
                            format = layoutFormat?.name ?: template.formatId.toString()
                            template.pages.mapTo(pages) { page ->
                                ProjectPage().apply {
                                    id = page.id
                                    order = page.order
                                    // Here id is the page id just set, so a trailing "?<id>" is
                                    // dropped. For example, with page id 42, "a.png?42" becomes
                                    // "a.png".
                                    url = page.imageUrl(template, layoutFormat, null).orEmpty().removeSuffix("?$id")
                                    width = layoutFormat?.width?.toDouble() ?: 0.0
                                    height = layoutFormat?.height?.toDouble() ?: 0.0
                                }
                            }
                        }.also {
                            isTemplate = true
                            // Credit is required only when the user is logged in and the template
                            // is premium and not already unlocked, the user lacks premium access,
                            // and the format is not marked free. In every other case it is 0.
                            requiredCredit =
                                if (isLoggedIn && template.isPremium && !hasPremiumOrPdfOrVideo &&
                                    template.id !in Cache.unlockedTemplates && layoutFormat?.isFree != true
                                ) template.creditsFor(layoutFormat)
                                else 0
                        }
                    }
                ?: intent.extras
                    ?.getDeserialized<TemplateInfo>("argTemplate", object : TypeToken<TemplateInfo>() {})
                    ?.let { template ->
                        Project().apply {
                            // A template info yields a one-page project whose page id and encoded
                            // id both come from the template id.
                            encodedId = template.id.toString()
                            templateId = template.id
                            projectFormat = layoutFormat
                            format = layoutFormat?.name ?: template.formatName.toString()
                            pages.add(
                                ProjectPage().apply {
                                    id = template.id
                                    url = template.url.orEmpty()
                                    width = layoutFormat?.width?.toDouble() ?: 0.0
                                    height = layoutFormat?.height?.toDouble() ?: 0.0
                                }
                            )
                        }.also {
                            isTemplate = true
                            requiredCredit =
                                if (isLoggedIn && template.isPremium && !hasPremiumOrPdfOrVideo &&
                                    template.id !in Cache.unlockedTemplates && layoutFormat?.isFree != true
                                ) template.creditsFor(layoutFormat)
                                else 0
                        }
                    }
                ?: Project()

        super.onCreate(savedInstanceState)
        bottomInset = 0

        if (project.encodedId.isEmpty() && !isTemplate) {
            finish()
            return
        }

        // When not resumed, handling waits until the decor view is laid out while resumed, and
        // then reads the visibility at that moment rather than the value from the callback.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (resumed)
                handleUiVisibility(this, visibility)
            else window?.decorView?.onLaidOutWhen({ resumed }) {
                handleUiVisibility(this@ViewerActivity, systemUiVisibility)
            }
        }

        // Logged only on a fresh open, not on recreation.
        if (savedInstanceState == null)
            Analytics.logEvent("Viewer Opened")

        // Saved state wins over the intent. The saved flag is true when no fragment was on the
        // back stack.
        val fullscreen =
            savedInstanceState?.getBoolean("argFullscreen")
                ?: intent.getBooleanExtra("argFullscreen", false)

        if (fullscreen) {
            overlayVisible = false
            // The overlay starts at the same offscreen offset that animateOverlay uses for hidden.
            clOverlay.translationY = appResources!!.getDimension(R.dimen.viewer_overview_container_size)

            setImmersive()
        } else {
            overlayVisible = true

            if (savedInstanceState == null)
                openOverviewOnResume = true
        }

        // For a raw PDF the pinch hint targets the whole screen rectangle; otherwise it targets
        // the pager.
        showShowcase(
            if (project.isRawPdf)
                ShowcaseTarget(
                    stringRes(R.string.pinch_to_zoom),
                    null
                ).apply {
                    rect = with(screenSize) {
                        Rect(0, 0, x, y)
                    }
                }
            else
                viewPager.showcaseTarget(R.string.pinch_to_zoom),
            R.string.prefsShowcaseViewer,
            dismissOnTouch = true,
            cancelable = true
        )
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPageSelected" -> {
                selectPage(event.number)
            }
            "cmdNotifyProUnlocked" -> {
                flWaterMark.visibility = View.GONE
            }
            "cmdUpdateProject" -> {
                // Only an update equal to the shown project is applied. The intent extra is
                // rewritten so that a recreated activity rebuilds from the new project, and then
                // the pages reload.
                if (event.project == project) {
                    project = event.project!!
                    intent?.putExtra("argProject", project.toJsonString())
                    reloadPages()
                }
            }
            else -> handleEvent(event)
        }
    }

    override fun onPageSelected(position: Int) {
        // The check runs before super, while currentPage still holds the previous page, so
        // reselecting the same page posts nothing.
        if (position != currentPage)
            Event("cmdPageSelected", position).post(0)

        super.onPageSelected(position)

        tvPage.apply {
            val page = (position + 1).let { page ->
                R.string.d1_of_d2.format(page, project.pages.size)
            }

            // With position 2 of 5 the label reads as the formatted "3 of 5". Templates that need
            // credit show the upper-cased Pro label, bracketed after the page text when there are
            // several pages, or alone for a single page.
            text =
                if (!isTemplate || requiredCredit <= 0) page
                else if (project.pageCount > 1) R.string.s1_s2_in_brackets.format(page, stringRes(R.string.pro_plus).upperCaseLocaleIndependent)
                else stringRes(R.string.pro_plus).upperCaseLocaleIndependent
        }
    }

    override fun onResume() {
        super.onResume()

        // The viewer closes when the user has changed, unless the user is logged out and viewing a
        // raw PDF whose display URL equals its path.
        if (
            viewerUserId != com.dorderio.app.utilities.userId &&
            (
                isLoggedIn ||
                !project.isRawPdf ||
                project.displayUrl != project.path
            )
        ) finish()
        else if (openOverviewOnResume) {
            // Consumed here so the overview opens only once per fresh creation.
            openOverviewOnResume = false
            ignoreNextUiChange = true

            showOverview()
        } else {
            if (supportFragmentManager.backStackEntryCount == 0)
                setImmersive()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argUserId", viewerUserId)
        // True when the overview is closed, which restores the viewer in fullscreen.
        outState.putBoolean("argFullscreen", supportFragmentManager.backStackEntryCount == 0)

        // Resetting the toggle time lets the first visibility change after restore pass the 100 ms
        // check.
        lastToggleTime = 0L
    }

    override fun onPageFragmentAttached(position: Int, page: ScreenId, pageFragment: ScreenFragment) {
        pageFragment.withArgs("argProject" to project.toJsonString())
    }

    private fun setImmersive() = makeImmersive(false, true)

    private fun animateOverlay(visible: Boolean) {
        clOverlay.animate().apply {
            // The flag is updated when the animation starts, not when it ends.
            overlayVisible = visible

            translationY(
                when {
                    // Visible means lifted by the bottom inset. Hidden means pushed down by the
                    // overview container size, matching the initial fullscreen offset in onCreate.
                    visible -> -bottomInset.toFloat()
                    else -> appResources!!.getDimension(R.dimen.viewer_overview_container_size)
                }
            )

            duration = integerRes(android.R.integer.config_mediumAnimTime).toLong()

            // Decelerates when sliding in and accelerates when sliding out.
            interpolator = when {
                visible -> DecelerateInterpolator()
                else -> AccelerateInterpolator()
            }
        }
    }
}
