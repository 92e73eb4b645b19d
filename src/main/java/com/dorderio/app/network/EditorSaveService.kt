/*
 * Turns intents and event-bus events about saving the editor's project into one notification per
 * project: an indeterminate progress notice, an error with discard and save actions, a discard
 * confirmation, or a warning that work was or may have been lost. Three flags kept in default
 * shared preferences (killedBeforeSave, showingFailure, showingProgress) carry state between
 * intents and across process death, so the branch onHandleIntent takes depends on what was shown
 * before. onAppKilled and onTaskRemoved both end in handleAppOrEditorKilled, which reads those
 * flags to choose between an apology, a possible-loss warning, or hiding the notice. Pending
 * intents either reopen DesignEditorActivity or send a new intent back to this service carrying
 * CANCEL, CONFIRM_DISCARD or DISCARD.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.addAction
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import config.AddressRules
import resources.getString as formatStringRes
import common.getBoolean as getFlag
import resources.getString as getStringRes
import common.put as setFlag
import common.defaultPrefs as sharedPrefs
import intents.createIntent
import logging.Logger2 as Logger
import logging.appendAndLog
import java.util.Date
import java.util.UUID

/**
 * Shows notifications about saving the project open in the editor, and about work that may have been lost when the
 * app or the editor was killed.
 */
class EditorSaveService : NotificationService() {

    companion object {
        /**
         * A project hash equal to this value is stored as 1 instead when a request code is put
         * into notificationIds.
         */
        private const val DEFAULT_ID = 0

        /**
         * Looks for this class's name in runningServices, so the answer depends on how the base
         * class keeps that collection.
         */
        fun isRunning() = runningServices.contains(EditorSaveService::class.java.name)
    }

    /**
     * Replaced only when an intent carries an argProject extra that deserializes; otherwise the
     * earlier value stays and is used for the project name and the discard log.
     */
    var currentProject: Project? = null
    /**
     * Defaults to the service's own toString(); later comparisons against toString() detect that
     * no real project id arrived, so argProjectId is sent as null and no Edit action is added.
     */
    var projectUri = toString()

    override val processingText: String get() = getStringRes(R.string.saving)

    /**
     * The request code is looked up in notificationIds by projectUri, so repeated calls for one
     * project reuse one code; the two flags bring an existing editor to the front instead of
     * stacking another.
     */
    fun createEditorIntent(): PendingIntent {
        if (projectUri !in notificationIds)
            // For example, a projectUri whose hashCode is 0 is stored as 1; any other hash is
            // stored unchanged.
            notificationIds[projectUri] = projectUri.hashCode().takeIf { it != DEFAULT_ID } ?: 1

        return PendingIntent.getActivity(
            this,
            notificationIds[projectUri]!!,
            createIntent(
                this,
                DesignEditorActivity::class.java,
                arrayOf<Pair<String, Any?>>(
                    "argProjectId" to projectUri.takeIf { it != toString() },
                    "FROM_ERROR_NOTIFICATION" to true
                )
            ).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            ),
            getPendingIntentFlags()
        )
    }

    /**
     * A random UUID key makes each call create a distinct pending intent, which sends
     * CONFIRM_DISCARD back to onHandleIntent.
     */
    fun createConfirmDiscardIntent() =
        createPendingIntent(
            UUID.randomUUID().toString(),
            createIntent(this, EditorSaveService::class.java, arrayOf<Pair<String, Any?>>("CONFIRM_DISCARD" to true))
        )

    fun handleAppOrEditorKilled(withApology: Boolean) {
        // A CANCEL-only intent reaches the reset branch of onHandleIntent, which clears all three
        // flags and hides the notification.
        val cancelIntent = createPendingIntent(
            UUID.randomUUID().toString(),
            createIntent(this, EditorSaveService::class.java, arrayOf<Pair<String, Any?>>("CANCEL" to true))
        )

        // True when the work is known to be lost: onHandleIntent passes it when the
        // kill-and-failure condition holds, and onAppKilled passes showingFailure.
        if (withApology) {
            showingFailure = true
            showingProgress = false

            showAlertNotification(null, projectUri, getStringRes(R.string.terrible_failure), contentIntent = cancelIntent) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                    .setBigContentTitle(getStringRes(R.string.terrible_failure))
                    .bigText(formatStringRes(R.string.your_recent_work_on_s1_was_discarded_because_s2_was_stopped, getProjectName() ?: "???", AddressRules.AppInfoProvider.firebaseMessageQueueName)))
                it.setDeleteIntent(cancelIntent)
            }
        } else if (showingProgress) {
            showingFailure = true
            showingProgress = false

            if (projectUri !in notificationIds)
                // Same request-code rule as createEditorIntent, so both editor intents for a
                // project share one code.
                notificationIds[projectUri] = projectUri.hashCode().takeIf { it != DEFAULT_ID } ?: 1

            // Opens the editor in a fresh task
            val editorIntent = PendingIntent.getActivity(
                this,
                notificationIds[projectUri]!!,
                createIntent(
                    this,
                    DesignEditorActivity::class.java,
                    arrayOf<Pair<String, Any?>>(
                        "argProjectId" to projectUri.takeIf { it != toString() },
                        "FROM_ERROR_NOTIFICATION" to true
                    )
                ).apply {
                    // Clearing the task together with NEW_TASK starts the editor as the root of a
                    // fresh task instead of on an old back stack.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                getPendingIntentFlags()
            )

            showAlertNotification(null, projectUri, getStringRes(R.string.terrible_failure), contentIntent = editorIntent) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(getStringRes(R.string.terrible_failure))
                        .bigText(formatStringRes(R.string.your_recent_work_on_s1_might_have_been_discarded_because_s2_was_suddenly_stopped, getProjectName() ?: "???", AddressRules.AppInfoProvider.firebaseMessageQueueName)))
                it.setDeleteIntent(cancelIntent)

                // Without a real project id there is nothing to reopen, so the Edit action is
                // skipped.
                if (projectUri != toString())
                    it.addAction(R.drawable.ic_edit_24dp, R.string.edit, editorIntent)
            }
        } else {
            // Nothing was showing, so nothing was at risk and any leftover notice is removed.
            showingFailure = false

            hideNotification(projectUri, true)
        }
    }

    /**
     * Stored in preferences so it survives process death; set when a kill arrives during progress,
     * cleared by SAVED or by the reset branch.
     */
    var killedBeforeSave: Boolean
        get() = sharedPrefs().getFlag("EditorSaveService_killedBeforeSuccessfulSave")
        set(value) {
            sharedPrefs().setFlag("EditorSaveService_killedBeforeSuccessfulSave", value)
        }

    /**
     * Set whenever an error, confirmation or loss notice is up; it decides whether a later kill
     * shows the apology.
     */
    var showingFailure: Boolean
        get() = sharedPrefs().getFlag("EditorSaveService_showingFailure")
        set(value) {
            sharedPrefs().setFlag("EditorSaveService_showingFailure", value)
        }

    /**
     * Set only by the plain saving branch; a kill while it is true is treated as possible loss.
     */
    var showingProgress: Boolean
        get() = sharedPrefs().getFlag("EditorSaveService_showingProgress")
        set(value) {
            sharedPrefs().setFlag("EditorSaveService_showingProgress", value)
        }

    /**
     * Falls back to the last edited name in prefs; any throwable is logged and gives null, so
     * callers show "???" or a generic project string.
     */
    fun getProjectName() = try {
        currentProject?.title ?: prefs.getString("prefsKeyLastEditedProjectName", null)
    } catch (t: Throwable) {
        Logger.error(t)
        null
    }

    override fun onHandleIntent(intent: Intent) {
        // Prefers the item extra, then the last edited project in prefs, then the current
        // projectUri.
        projectUri = intent.getStringExtra("item") ?: prefs.getString("prefsKeyLastEditedProject", projectUri)!!

        intent.extras?.let { extras -> extras.getDeserialized("argProject", object : TypeToken<Project>() {}) }?.let { currentProject = it }
        val errorTitle = intent.getStringExtra("ERROR_TITLE") ?: ""
        val errorMessage = intent.getStringExtra("ERROR_MESSAGE") ?: ""
        val savedLocally = intent.getBooleanExtra("STORED_LOCALLY", false)
        val saved = intent.getBooleanExtra("SAVED", false)
        val killed = intent.getBooleanExtra("KILLED", false)
        val cancel = intent.getBooleanExtra("CANCEL", false)
        val confirmDiscard = intent.getBooleanExtra("CONFIRM_DISCARD", false)
        val discard = intent.getBooleanExtra("DISCARD", false)

        // Cleared before keepShowingProgress is computed, so a save report cannot trigger the
        // apology through the kill-before-save clause.
        if (saved)
            killedBeforeSave = false

        // True means the apology is shown. Example: KILLED arrives while showingFailure is true,
        // or an error message arrives after an earlier kill set killedBeforeSave.
        val keepShowingProgress = (killed && showingFailure) || (killedBeforeSave && errorMessage.isNotEmpty())

        if (saved || killed || cancel || (killedBeforeSave && errorMessage.isNotEmpty())) {
            if (keepShowingProgress) {
                Logger.info("Editor was killed, project $projectUri")
                handleAppOrEditorKilled(true)
            } else if (killed && showingProgress) {
                killedBeforeSave = true
                showNotification(projectUri, getProjectName() ?: getStringRes(R.string.the_project), indeterminate = true)
            } else {
                showingFailure = false
                showingProgress = false
                // A kill with no progress or failure showing put nothing at risk, so a later
                // error is not treated as lost work.
                killedBeforeSave = false

                // DISCARD is sent together with CANCEL by the confirmation's Discard action, which
                // is why it is handled inside this branch.
                if (discard) {
                    Logger.error(Exception("User chose to discard work on project after saving issue"))
                    // The project's updatedAt is formatted as a date, or null is passed when no
                    // project is known.
                    appendAndLog(
                        StringBuilder().append("User chose to discard work on project ").append(projectUri).append(" last modified "),
                        currentProject?.let { DateSerialization.dateFormat.format(Date(it.updatedAt)) }
                    )
                }

                hideNotification(projectUri, true)
            }
        } else if (confirmDiscard) {
            showingFailure = true
            showingProgress = false

            // Each branch that puts up a notice, apart from the first, posts this same event with
            // the service attached.
            Event("cmdNotifyEditorSaveServiceActive", this).post(0)

            showAlertNotification(null, projectUri, getStringRes(R.string.are_you_sure_q), important = true) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                    .setBigContentTitle(getStringRes(R.string.are_you_sure_q))
                    .bigText(formatStringRes(R.string.do_you_really_want_to_discard_your_recent_work_on_s_q, getProjectName() ?: AddressRules.AppInfoProvider.firebaseMessageQueueName)))
                it.setDeleteIntent(createConfirmDiscardIntent())

                // Sends DISCARD and CANCEL together so that the first branch logs the discard and
                // then clears everything.
                it.addAction(
                    R.drawable.ic_delete_24dp,
                    R.string.discard,
                    createPendingIntent(
                        UUID.randomUUID().toString(),
                        createIntent(this, EditorSaveService::class.java, arrayOf<Pair<String, Any?>>("DISCARD" to true, "CANCEL" to true))
                    )
                )

                it.addAction(
                    R.drawable.ic_save_24dp,
                    R.string.save,
                    createEditorIntent()
                )
            }
        } else if (savedLocally && errorMessage.isNotEmpty()) {
            showingFailure = false
            showingProgress = false

            Event("cmdNotifyEditorSaveServiceActive", this).post(0)

            // Show the error without any actions
            val nonEmptyErrorTitle = errorTitle.takeIf { it.isNotEmpty() } ?: getStringRes(R.string.we_are_having_trouble_saving_your_project)

            showSuccessNotification(projectUri, nonEmptyErrorTitle, null, null, false) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(nonEmptyErrorTitle)
                        .bigText(errorMessage)
                )
            }
        } else if (errorMessage.isNotEmpty()) {
            showingFailure = true
            showingProgress = false

            Event("cmdNotifyEditorSaveServiceActive", this).post(0)

            // Show the error with options to discard or save
            val nonEmptyErrorTitle = errorTitle.takeIf { it.isNotEmpty() } ?: getStringRes(R.string.we_are_having_trouble_saving_your_project)
            val confirmDiscardIntent = createConfirmDiscardIntent()
            val saveIntent = createEditorIntent()

            showAlertNotification(null, projectUri, nonEmptyErrorTitle, contentIntent = saveIntent, important = true) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(nonEmptyErrorTitle)
                        .bigText(errorMessage)
                )
                it.setDeleteIntent(confirmDiscardIntent)

                it.addAction(
                    R.drawable.ic_delete_24dp,
                    R.string.discard,
                    confirmDiscardIntent
                )

                it.addAction(
                    R.drawable.ic_save_24dp,
                    R.string.save,
                    saveIntent
                )
            }
        } else {
            // No status or error extras means a save has started.
            showingFailure = false
            showingProgress = true

            Event("cmdNotifyEditorSaveServiceActive", this).post(0)

            // Show a notfication saying that the project is being saved
            showNotification(projectUri, getProjectName() ?: getStringRes(R.string.the_project), indeterminate = true)
        }
    }

    override fun onAppKilled() {
        // Rereads the last edited project from prefs, keeping the current projectUri when none is
        // stored.
        projectUri = prefs.getString("prefsKeyLastEditedProject", projectUri)!!
        Logger.info("App was killed, project $projectUri")
        handleAppOrEditorKilled(showingFailure)
    }

    override fun keepsForeground() = false

    override fun onCreate() {
        super.onCreate()

        // The event bus is used only above API level R; registration here is paired with the same
        // check in onDestroy.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            registerToEventBus()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            unregisterFromEventBus()
        super.onDestroy()
    }

    /**
     * Only cmdNotifyEditorSaveService is handled, and its data must be an Intent, which is run
     * through onHandleIntent like a delivered intent; other commands are ignored.
     */
    fun onEventMainThread(event: Event) {
        when {
            event.command == "cmdNotifyEditorSaveService" ->
                onHandleIntent(event.data as Intent)
        }
    }

    /**
     * Removing the app's task, such as swiping it from recents, is handled the same way as the app
     * being killed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        onAppKilled()
    }
}
