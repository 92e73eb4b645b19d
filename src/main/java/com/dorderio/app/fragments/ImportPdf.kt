/*
 * Hosts the PDF import pager page, where a signed-in user picks a PDF and then follows that
 * import's progress and the next step it needs. The menu item, the FAB event and createFlow all
 * lead to onImportClicked, which checks login and storage permissions, then to openFilePicker,
 * which checks acceptance of the terms. The picked file comes back as a "cmdFileSelected" event
 * and is handed to importPdf. Progress events, and the status saved under
 * "prefsKeyPdfImportStatus" that onResume reloads, all go through setStatus, which draws the
 * progress panel or one action button chosen by FileAction. Views are looked up through a per-view
 * cache that onDestroyView clears.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.model.addProjectToCachesWithDefaults as storeProject
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.buyCredits
import com.dorderio.app.utilities.checkForNewNotifications
import com.dorderio.app.utilities.discardImport
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.importPdf
import com.dorderio.app.utilities.isAccounts
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.openLogin
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.upgradeTo as showUpgrade
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.core.base.popBack
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.PagerPage
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.assertFragmentPermissions
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.launchService
import com.dorderio.core.util.placeToaster as placeToasterRes
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.view.Button
import com.dorderio.core.view.ImageView
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import ui.doOnApplyInsets as applyInsets
import resources.getString as formatString
import common.getBoolean as getFlag
import common.put as putFlag
import common.remove as removeKey
import resources.getString as string
import de.greenrobot.event.EventBus
import y1.BroadcastHelper
import intents.createIntent as intentFor
import java.util.HashMap
import java.util.concurrent.TimeUnit
import logging.log
import com.dorderio.app.model.PdfImportStatus
import extensions.args as ensureArguments
import system.notificationManager
import analytics.Analytics
import config.AppInfo as AppInfoProvider
import shared.Format
import ui.handleActivityResult
import extensions.isActive as isAvailable
import com.dorderio.core.util.setPickerTitle as setDialogTitle
import com.dorderio.core.util.setMimeType
import com.dorderio.core.util.toolbarActivity

class ImportPdf : PagerPage() {
    companion object {
        const val defaultIndex = 0
        /**
         * Pause between notification polls in checkForPdfNotifications: 10 seconds, which is
         * 10,000 ms.
         */
        val notificationDelayMs = TimeUnit.SECONDS.toMillis(10)
    }

    /**
     * Set when the page is first created with argCreateFlow, or when permission is granted while
     * the activity isn't running; onResume reads it once and resets it, then starts the import.
     */
    private var createFlow = false
    /**
     * The Uri from the latest "cmdFileSelected" event; it is kept after importPdf is called.
     */
    private var pdfUri: Uri? = null
    /**
     * Concrete TypeToken subclass, so Gson can read the generic type PdfImportStatus at runtime
     * when a saved status is deserialized.
     */
    private class StatusTypeToken : TypeToken<PdfImportStatus>()

    override val screen = Screen.IMPORT_PDF

    /**
     * Maps each view id to the View already found for it; created lazily by findViewById and
     * emptied by clearViewCache.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Polls for notifications while an import is running. It acts only while the toolbar activity
     * is running. When no new notification has arrived, it waits notificationDelayMs, reads the
     * saved status again and calls itself if the status is still busy. A new notification, a
     * missing, "{}" or unparsable status, or a status that is not busy ends the loop.
     */
    fun checkForPdfNotifications() {
        if (toolbarActivity?.isRunning == true)
            activity?.checkForNewNotifications(ignoreLastCheck = true) { new ->
                if (!new) {
                    runDelayed(notificationDelayMs) {
                        val status = try {
                            prefs.getString("prefsKeyPdfImportStatus", null)?.let {
                                // A stored "{}" counts as no status, the same as a missing key.
                                if (it == "{}")
                                    null
                                else
                                    it.deserializeWithDefaults<PdfImportStatus>(StatusTypeToken())
                            }
                        } catch (e: Throwable) {
                            log(6, e)
                            null
                        }

                        // Re-arms only for a busy status, so a finished or failed import stops the
                        // polling.
                        if (status?.isBusy == true)
                            checkForPdfNotifications()
                    }
                }
            }
    }

    /**
     * Always adds the tour page. The bubble game page and the tabs are added only in the PDF
     * flavor, and only once an import status has been saved.
     */
    override fun showPdfTour() {
        addPage(Screen.TOUR_PDF)
        if (prefs.contains("prefsKeyPdfImportStatus") && isPdfFlavor) {
            addPage(Screen.BUBBLE_GAME)
            pagerTabs?.visibility = View.VISIBLE
        }
    }

    /**
     * Page 1 is the import page; menu visibility, tab visibility and the FAB events all depend on
     * this check.
     */
    val isPdfPageSelected
        get() = pagePosition == 1

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        importPdf.button.executeCancel.set(findViewById(R.id.bCancel) as ImageView)

        // Only a fresh creation (no saved state) may auto-start the import, so recreating the page
        // after rotation or process restore does not reopen the picker.
        createFlow = savedInstanceState == null && arguments?.getBoolean("argCreateFlow") == true

        pagerTabs?.visibility = View.GONE
        pagerTabs?.let { tabs ->
            val initialMargin = (tabs.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
            tabs.applyInsets {
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = it.systemWindowInsetBottom + initialMargin
            }
        }

        // Same idea as the tab margin: the base height is captured once, so repeated insets passes
        // don't make the guideline grow.
        val initialHeight = findViewById(R.id.bottomNavigationGuideline)!!.layoutParams.height
        findViewById(R.id.bottomNavigationGuideline)!!.applyInsets {
            layoutParams.height = it.systemWindowInsetBottom + initialHeight
            requestLayout()
        }
        (findViewById(R.id.bCancel) as ImageView).placeToasterRes(android.R.string.cancel)
    }

    /**
     * Shared entry point for the menu item, the "cmdFabPressed" event and createFlow in onResume.
     * Users who are not logged in are sent to login. If permissions are missing, the result
     * arrives in onRequestPermissionsResult under the same request code 5002, which opens the
     * picker from there.
     */
    fun onImportClicked() {
        if (!isLoggedIn) {
            openLogin()
        } else if (assertFragmentPermissions(
                5002,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            openFilePicker()
        }
    }

    /**
     * The picker opens only after the terms are accepted, and only when a toolbar activity exists
     * to host the dialog, which is limited to "application/pdf". Without acceptance it falls back
     * to the no-status layout, shows a toast and asks for the terms checkbox to be highlighted.
     */
    fun openFilePicker() {
        if (prefs.getFlag("prefsKeyAcceptedPdfTerms")) {
            Analytics.track("Request file for", BroadcastHelper.paramsOf("action" to "import_pdf"))
            toolbarActivity?.let {
                DialogScreen.FILE_PICKER.create().apply {
                    ensureArguments()
                    setMimeType("application/pdf")
                    setDialogTitle(string(R.string.import_a_pdf))
                    it.showDialogFragmentDefaults(this)
                }
            }
        } else {
            // Clearing the status selects the fileAction == null branch in setStatus, which shows
            // rlTour and hides the alert panel and the action button.
            setStatus(null)

            pagerTabs?.visibility = View.GONE
            showFragmentToastRes(R.string.terms_must_be_accepted_to_proceed)
            Event("cmdHighlightPdfTermsCheckBox").postDelayed(0L)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this request code is handled here. The picker is reopened only when the result is
        // OK and the read permission is already granted.
        if (requestCode == 1122) {
            handleActivityResult()
            if (resultCode == Activity.RESULT_OK && assertFragmentPermissions(
                    5002,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
                openFilePicker()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The import menu item shows only while the import page is selected; onPageSelected
        // invalidates the menu when that changes.
        menu.findItem(R.id.import_pdf).isVisible = isPdfPageSelected
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.import_pdf -> {
                onImportClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPageSelected(position: Int) {
        // The selection is read before and after super updates pagePosition, so entering and
        // leaving the import page can be told apart.
        val wasPdfPageSelected = isPdfPageSelected

        super.onPageSelected(position)

        val isPdfPageSelected = isPdfPageSelected

        // The menu is rebuilt only when the import page is entered or left; moves between other
        // pages skip it.
        if (wasPdfPageSelected || isPdfPageSelected)
            activity?.invalidateOptionsMenu()

        pagerTabs?.visibility = if (isPdfPageSelected) View.GONE else View.VISIBLE

        // The bottom navigation and the FAB are hidden on entry. They are restored only when the
        // user leaves the import page, not on every other page change.
        if (isPdfPageSelected) {
            Event("cmdHideBottomNavigation").postDelayed(0L)
            Event("cmdHideFab").postDelayed(0L)
        } else if (wasPdfPageSelected) {
            Event("cmdShowBottomNavigation").postDelayed(0L)
            Event("cmdShowFab", importPdf.button.`import`.key).postDelayed(0L)
        }
    }

    /**
     * Main-thread EventBus handler for this page. Commands it doesn't handle are passed on to the
     * toolbar activity's handleEvent.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFileSelected" -> {
                // The payload must be a Uri; any other type throws a ClassCastException here.
                pdfUri = event.data as Uri

                Analytics.track("Import PDF", BroadcastHelper.paramsOf("via" to "import_screen"))

                toolbarActivity?.importPdf(null, pdfUri!!, null, null)
            }

            "cmdPdfImportProgress", "cmdPdfImportSuccess", "cmdPdfImportFail" -> {
                val status = event.data as PdfImportStatus?

                if (status == null && event.command == "cmdPdfImportFail" && event.flag != false)
                    showFragmentToastRes(R.string.request_cancelled)

                // new = true marks a live event, so setStatus may click the action button itself
                // through clickActionIfNew.
                setStatus(status, true, event.extra as? Format)
            }

            "cmdEmailValidated" ->
                if (event.number != 0)
                    view?.findViewById<View>(event.number)?.callOnClick()

            "cmdFabPressed" -> onImportClicked()

            else -> toolbarActivity?.handleEvent(event)
        }
    }

    /**
     * Draws one import status. null hides the progress panel and the action button and brings back
     * the tour layout. new lets some actions fire at once, and pending, when given, is flagged
     * instead of the notification being cleared on click.
     */
    private fun setStatus(status: PdfImportStatus?, new: Boolean = false, pending: Format? = null) {
        findViewById(R.id.flProgress)?.visibility = if (status != null) View.VISIBLE else View.GONE
        (findViewById(R.id.progressBar) as ProgressBar?)?.progress = status?.progress ?: 0
        (findViewById(R.id.progressBar) as ProgressBar?)?.isIndeterminate = status?.isIndeterminate == true
        (findViewById(R.id.tvProgress) as TextView?)?.text = status?.text?.substringBefore('\n')
        (findViewById(R.id.tvStatus) as TextView?)?.text = status?.text
        // The action button is shown only for an action other than CANCEL; CANCEL uses bCancel
        // instead.
        findViewById(R.id.bAction)?.visibility =
            if (status?.fileAction != null && status.fileAction != FileAction.CANCEL) View.VISIBLE else View.GONE

        // Wraps each action's click. With a pending Format it only sets warnedCancellation.
        // Otherwise a non-zero notificationId is removed from OneSignal and then cancelled: by the
        // running PdfImportService if it is active, or directly through the notification manager.
        // The action itself runs only while the fragment is still available. Each call replaces
        // the button's listener, so only the latest status's action stays bound.
        fun onActionClick(button: View?, onClick: (activity: Activity) -> Unit) {
            button?.setOnClickListener {
                activity?.let {
                    if (pending != null) {
                        pending.warnedCancellation = true
                    } else if (status != null && status.notificationId != 0) {
                        OneSignal.removeNotification(status.notificationId)
                        val notificationId = status.notificationId
                        // Let the running import service drop its own notification, otherwise remove it directly
                        if (NotificationService.activeServices.contains(PdfImportService::class.java.name))
                            it.launchService(
                                intentFor(
                                    it,
                                    PdfImportService::class.java,
                                    "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId
                                )
                            )
                        else
                            notificationManager(it).cancel(notificationId)
                    }

                    if (isAvailable())
                        onClick(it)
                }
            }
        }

        // Clicks the action button automatically, but only for a status from a live event and
        // while the activity is running. A status restored in onResume never fires by itself.
        // bAction must exist or this throws.
        fun clickActionIfNew() {
            if (new) {
                if (toolbarActivity?.isRunning == true)
                    findViewById(R.id.bAction)!!.callOnClick()
            }
        }

        // A busy status starts notification polling.
        if (status?.isBusy == true)
            checkForPdfNotifications()

        // Picks the layout. No action shows progress text and the tour, CANCEL also shows bCancel,
        // and any other action swaps the tour for the alert panel with bAction.
        when {
            status?.fileAction == null -> {
                findViewById(R.id.tvProgress)?.setVisibility(View.VISIBLE)
                findViewById(R.id.bCancel)?.setVisibility(View.GONE)
                findViewById(R.id.rlTour)?.setVisibility(View.VISIBLE)
                findViewById(R.id.llAlert)?.setVisibility(View.GONE)
            }
            status.fileAction == FileAction.CANCEL -> {
                findViewById(R.id.tvProgress)?.setVisibility(View.VISIBLE)
                findViewById(R.id.bCancel)?.setVisibility(View.VISIBLE)
                findViewById(R.id.rlTour)?.setVisibility(View.VISIBLE)
                findViewById(R.id.llAlert)?.setVisibility(View.GONE)

                // Cancel asks PdfImportService to cancel everything, but only when it is listed as
                // active; otherwise the click just clears the notification.
                onActionClick(findViewById(R.id.bCancel) as ImageView?) {
                    if (NotificationService.activeServices.contains(PdfImportService::class.java.name))
                        it.launchService(
                            intentFor(
                                it,
                                PdfImportService::class.java,
                                "NotificationService:Internal:CANCEL_ALL" to true
                            )
                        )
                }
            }
            else -> {
                importPdf.button.execute.set(findViewById(R.id.bAction) as Button?, status.fileAction!!.name)
                findViewById(R.id.tvProgress)?.setVisibility(View.GONE)
                findViewById(R.id.bCancel)?.setVisibility(View.GONE)
                findViewById(R.id.rlTour)?.setVisibility(View.GONE)
                findViewById(R.id.llAlert)?.setVisibility(View.VISIBLE)
                val ivAlert = findViewById(R.id.ivAlert) as android.widget.ImageView?
                if (ivAlert != null) when (status.fileAction) {
                    FileAction.CONTINUE -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.action_continue)

                        onActionClick(findViewById(R.id.bAction)) {
                            // Stores a per-item flag before restarting the service; for item "abc"
                            // the key is "prefsKeyPdfReadyForSubmissionForUrl_abc". RETRY below
                            // restarts the service the same way but sets no flag.
                            prefs.putFlag("prefsKeyPdfReadyForSubmissionForUrl_" + status.item, true)
                            it.launchService(
                                intentFor(it, PdfImportService::class.java, "item" to status.item).setData(null)
                            )
                        }

                        ivAlert.setImageResource(R.drawable.pdf_megafone)
                    }
                    FileAction.RETRY -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.retry)

                        onActionClick(findViewById(R.id.bAction)) {
                            it.launchService(
                                intentFor(it, PdfImportService::class.java, "item" to status.item).setData(null)
                            )
                        }

                        ivAlert.setImageResource(R.drawable.pdf_warning)
                    }
                    // Both upgrade actions lead to the same upgrade screen; only the label differs
                    // for UPGRADE_PROCESSING.
                    FileAction.UPGRADE, FileAction.UPGRADE_PROCESSING -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(if (status.fileAction == FileAction.UPGRADE_PROCESSING) R.string.upgrade_for_faster_processing else R.string.upgrade)

                        onActionClick(findViewById(R.id.bAction)) {
                            it.showUpgrade("Import bigger PDF")
                        }

                        ivAlert.setImageResource(R.drawable.pdf_megafone)
                    }
                    FileAction.BUY_CREDITS -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.buy_credits)

                        onActionClick(findViewById(R.id.bAction)) {
                            it.buyCredits("Import PDF")
                        }

                        ivAlert.setImageResource(R.drawable.pdf_megafone)
                    }
                    FileAction.ENTER_PASSWORD, FileAction.REENTER_PASSWORD -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.enter_password)

                        onActionClick(findViewById(R.id.bAction)) {
                            // The action's ordinal is sent as "index", so PdfPasswordActivity
                            // receives which of the two password actions was raised.
                            startActivity(activity?.let { activity ->
                                intentFor(
                                    activity,
                                    PdfPasswordActivity::class.java,
                                    "item" to status.item,
                                    "index" to status.fileAction!!.ordinal
                                )
                            })
                        }

                        clickActionIfNew()

                        ivAlert.setImageResource(R.drawable.pdf_megafone)
                    }
                    FileAction.CONTACT -> {
                        (findViewById(R.id.bAction) as Button?)?.text = formatString(R.string.contact_s, AppInfoProvider.companyName())

                        // With a project id, the user is sent to SendPdfActivity. Without one, a
                        // feedback form opens with its reason taken from the status text:
                        // "import_503" if the text contains the busy-servers string, otherwise
                        // "android_error".
                        onActionClick(findViewById(R.id.bAction)) {
                            val projectId = status.projectId
                            if (projectId != null) {
                                startActivity(activity?.let { activity ->
                                    intentFor(activity, SendPdfActivity::class.java, "argProjectId" to projectId)
                                })
                            } else {
                                it.showFeedbackForm(null, true) { json ->
                                    json.put(
                                        "reason", when {
                                            status.text?.contains(string(R.string.our_servers_are_very_busy)) == true -> "import_503"
                                            else -> "android_error"
                                        }
                                    )
                                }
                            }
                        }

                        ivAlert.setImageResource(R.drawable.pdf_warning)
                    }
                    FileAction.UPLOAD_OTHER, FileAction.UPLOAD_AGAIN -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(if (status.fileAction == FileAction.UPLOAD_OTHER) R.string.upload_other_pdf else R.string.select)

                        // Starts over with another file. It creates and stores a project for the
                        // item, discards the import and deletes the saved status so onResume won't
                        // restore it. It then clears the UI and reopens the picker, which checks
                        // the terms again.
                        onActionClick(findViewById(R.id.bAction)) {
                            val project = Project.create(status.item)
                            discardImport(status.item)
                            it.storeProject(project)

                            prefs.removeKey("prefsKeyPdfImportStatus")

                            setStatus(null)

                            openFilePicker()
                        }

                        ivAlert.setImageResource(R.drawable.pdf_warning)
                    }
                    FileAction.EDIT -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.edit)

                        // Three routes. With a non-empty project id, the design editor opens, this
                        // page is popped if there is a back stack, and a live event clicks the
                        // button at once. In the accounts variant, the drawer is switched to PDFS.
                        // Otherwise MainActivity restarts on page 1 in a cleared task.
                        if (status.projectId?.isNotEmpty() == true) {
                            onActionClick(findViewById(R.id.bAction)) {
                                startActivity(activity?.let { activity ->
                                    intentFor(activity, DesignEditorActivity::class.java, "argProjectId" to status.projectId)
                                })

                                if (parentFragmentManager.backStackEntryCount > 0)
                                    parentFragmentManager.popBack()
                            }

                            clickActionIfNew()
                        } else if (isAccounts) {
                            onActionClick(findViewById(R.id.bAction)) {
                                EventBus.getDefault().post(DrawerItem.PDFS)
                            }
                        } else {
                            onActionClick(findViewById(R.id.bAction)) {
                                startActivity(intentFor(it, MainActivity::class.java, "first_page" to 1).apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                })
                            }
                        }

                        ivAlert.setImageResource(R.drawable.pdf_hands)
                    }
                    FileAction.SPLIT_PDF -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.split_pdf)

                        // Both converter actions (split here, shrink below) switch the drawer to
                        // CONVERT and start PdfConvertService, with the action's ordinal as
                        // "index" and the item.
                        onActionClick(findViewById(R.id.bAction)) {
                            EventBus.getDefault().post(DrawerItem.CONVERT)

                            it.launchService(
                                intentFor(
                                    it,
                                    PdfConvertService::class.java,
                                    "index" to PdfConvertService.Action.SPLIT_PDF.ordinal,
                                    "item" to status.item
                                ).setData(null)
                            )
                        }

                        ivAlert.setImageResource(R.drawable.pdf_warning)
                    }
                    FileAction.SHRINK_PDF -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.shrink_pdf_file_size)

                        onActionClick(findViewById(R.id.bAction)) {
                            EventBus.getDefault().post(DrawerItem.CONVERT)

                            it.launchService(
                                intentFor(
                                    it,
                                    PdfConvertService::class.java,
                                    "index" to PdfConvertService.Action.SHRINK_PDF.ordinal,
                                    "item" to status.item
                                ).setData(null)
                            )
                        }

                        ivAlert.setImageResource(R.drawable.pdf_warning)
                    }
                    FileAction.REPLACE_MISSING_FONTS -> {
                        (findViewById(R.id.bAction) as TextView?)?.setText(R.string.replace_missing_fonts)

                        // Opens PdfImportActivity for the item; a live event opens it at once
                        // through clickActionIfNew.
                        onActionClick(findViewById(R.id.bAction)) {
                            startActivity(activity?.let { activity ->
                                intentFor(activity, PdfImportActivity::class.java, "item" to status.item)
                            })
                        }

                        clickActionIfNew()

                        ivAlert.setImageResource(R.drawable.pdf_megafone)
                    }
                    else -> ivAlert.setImageResource(0)
                }
            }
        }

        // Any status in the PDF flavor shows the tabs unless the import page is selected, and adds
        // the bubble game page once; the pageIndexOf check keeps a second status from adding it
        // again.
        if (status != null && isPdfFlavor) {
            pagerTabs?.visibility = if (!isPdfPageSelected) View.VISIBLE else View.GONE

            if (pageIndexOf(Screen.BUBBLE_GAME) < 0) {
                addPage(Screen.BUBBLE_GAME)
                showBubbleGame(animate = false)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 5002 from onImportClicked is handled. Any denial shows a toast naming
        // the app. An empty grantResults, which is what an interrupted request returns, does
        // nothing.
        if (requestCode == 5002)
            if (grantResults.anyDenied())
                showFragmentToast(
                    formatString(
                        R.string.s_needs_access_to_your_external_storage_for_you_to_import_a_pdf,
                        AppInfoProvider.appName()
                    )
                )
            else {
                // With the activity running, the picker opens at once. Otherwise createFlow is
                // set, so the next onResume starts the import.
                if (grantResults.isNotEmpty() && toolbarActivity?.isRunning == true) {
                    openFilePicker()
                    return
                }

                if (grantResults.isNotEmpty())
                    createFlow = true
            }
    }

    override fun onResume() {
        super.onResume()

        // Brings the FAB back when the page resumes on a tab other than the import page.
        if (!isPdfPageSelected)
            Event("cmdShowFab", importPdf.button.`import`.key).postDelayed(0L)

        // The saved status is restored only after the terms are accepted; until then
        // setStatus(null) keeps the tour visible.
        val status = if (prefs.getFlag("prefsKeyAcceptedPdfTerms")) try {
            prefs.getString("prefsKeyPdfImportStatus", null)?.let {
                if (it == "{}")
                    null
                else
                    it.deserializeWithDefaults<PdfImportStatus>(StatusTypeToken())
            }
        } catch (e: Throwable) {
            log(6, e)
            null
        } else {
            null
        }

        setStatus(status)

        // createFlow is used once. With the terms accepted, the full login and permission path
        // runs. Otherwise, 100 ms later, openFilePicker shows the terms prompt, if the fragment is
        // still available.
        if (createFlow) {
            createFlow = false

            if (prefs.getFlag("prefsKeyAcceptedPdfTerms"))
                onImportClicked()
            else
                runDelayed(100L) { if (isAvailable()) openFilePicker() }
        }

        activity?.setTitle(R.string.import_a_pdf)
    }

    override fun showsToolbar() = false

    override fun layoutId() = R.layout.fragment_import_pdf

    override fun menuId() = R.menu.import_pdf

    /**
     * A cached view is returned first. On a miss, the current view tree is searched; a missing
     * view, or having no view yet, returns null and caches nothing. A found view is cached by id
     * until clearViewCache is called.
     */
    override fun findViewById(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var v: View? = viewCache!![id]
        if (v == null) {
            v = view?.findViewById(id) ?: return null
            viewCache!![id] = v
        }
        return v
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * The cache is cleared along with the view, so a new view hierarchy never gets references to
     * the old views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
