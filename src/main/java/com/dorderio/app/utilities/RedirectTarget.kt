/*
 * Turns a target plus optional id and action strings into navigation: starting an Activity, an
 * upgrade or downgrade screen, a feedback form or a log-out. go() first drops calls that lack a
 * required id and checks TAB ids. Users who are neither logged in nor offline go to
 * AppReopenActivity, and a callback that repeats the redirect is stored. UPGRADE, DOWNGRADE and
 * REPORT_ISSUE are handled directly, and every other target builds an Intent in the local intent()
 * and starts it through the local go(). Calls that do not return early end with a debounced
 * analytics event.
 */
package com.dorderio.app.utilities

import analytics.Analytics
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasPdfFeatureAccess
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasConvertAccess
import com.dorderio.app.utilities.isPdfFlavor as isPdfEditor
import common.asIntent
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoProject
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.util.asSignedNumber
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import helpers.appLaunches
import common.getBoolean
import common.getObject
import helpers.returnIfInstance
import logging.logException as logR
import logging.logException as logWithPriority
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

/**
 * When requiresId is true, go() returns with no navigation and no analytics if id is null or
 * empty; seven targets set it.
 */
enum class RedirectTarget(private val requiresId: Boolean) {

    FORMAT(true),
    PDF(false),
    CONVERT(false),
    OPEN_VIDEO(true),
    ADD_TO_VIDEO(true),
    CREATE_PRINT(false),
    CREATE_SOCIAL(false),
    TAB(true),
    INCENTIVE(true),
    UPGRADE(true),
    DOWNGRADE(false),
    REPORT_ISSUE(true),
    LOG_OUT(false)
    ;

    /**
     * Payload for ADD_TO_VIDEO, passed as JSON in the id argument; a null hasNoProjects makes go()
     * work out the answer from the saved video projects.
     */
    data class VideoRedirect(
            val uri: String,
            val extension: String? = null,
            val fromImage: Boolean = false,
            val fromGif: Boolean = false,
            val asSticker: Boolean = false,
            val hasNoProjects: Boolean? = null
    )

    /**
     * Serializes args into id and sets loggedId to null, so the JSON never reaches analytics;
     * ADD_TO_VIDEO reads id back as this JSON.
     */
    fun redirectVideo(context: Context, args: VideoRedirect) = go(context, args.toJsonString(), loggedId = null)

    /**
     * loggedId defaults to id and is used only for analytics; fromEditor skips the editor-close
     * event and renames the analytics event.
     */
    fun go(context: Context, id: String? = null, action: String? = null, loggedId: String? = id, fromEditor: Boolean = false) {
        if (requiresId && id.isNullOrEmpty())
            return

        if (this == TAB) {
            // The id must match a BottomTab after upper-casing ("images" becomes IMAGES). That tab
            // must be displayed, be IMPORT_PDF with pro access, be CONVERT with access, or be
            // IMAGES. An unknown name makes valueOf throw, which is logged and treated as not
            // displayed.
            val tabDisplayed = try {
                val tab = BottomTab.valueOf(id!!.upperCaseLocaleIndependent)
                tab.isDisplayed() || when (tab) {
                    BottomTab.IMPORT_PDF -> hasProAccess()
                    BottomTab.CONVERT -> hasConvertAccess()
                    BottomTab.IMAGES -> true
                    else -> false
                }
            } catch (e: Throwable) {
                logR(e)
                false
            }

            if (!tabDisplayed)
                return
        }

        /**
         * A null result means nothing is started: LOG_OUT does its work here, and ADD_TO_VIDEO
         * returns null when its payload can't be read. UPGRADE, DOWNGRADE and REPORT_ISSUE never
         * reach this function, so only they would hit the throwing else branch.
         */
        fun intent(): Intent? {
            return when (this) {
                FORMAT -> context.intentFor<MainActivity>("argFormatToOpen" to id)
                PDF -> {
                    // A parsed import with an id opens the editor even without pro access, so this
                    // check must come before the pro-access check.
                    if (action == "parsed" && !id.isNullOrEmpty()) {
                        return context.intentFor<DesignEditorActivity>("argProjectId" to id)
                    }
                    if (!hasProAccess()) {
                        return context.intentFor<MainActivity>("first_page" to 1)
                    }
                    // "parsed" without an id opens PDFS in the PDF flavor and PROJECTS otherwise.
                    // Any other non-null action except "handled" opens SendPdfActivity, or opens
                    // the import drawer when id is missing. A null action or "handled" opens the
                    // import drawer.
                    return when {
                        action == "parsed" -> (if (isPdfEditor) DrawerItem.PDFS else DrawerItem.PROJECTS).asIntent().let { i ->
                            i.setClass(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        action != "handled" && action != null -> {
                            if (id.isNullOrEmpty()) {
                                logR(Exception("Missing project ID on failed PDF import (action: $action)"))
                                return DrawerItem.IMPORT_PDF.asIntent().setClass(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            } else {
                                context.intentFor<SendPdfActivity>("argProjectId" to id)
                            }
                        }
                        else -> DrawerItem.IMPORT_PDF.asIntent().setClass(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                }
                // CONVERT needs no id, so id and action are added as extras only when they are
                // non-null.
                CONVERT -> DrawerItem.CONVERT.asIntent().setClass(context, MainActivity::class.java).apply {
                    if (id != null)
                        putExtra("item", id)

                    if (action != null)
                        putExtra("argAction", action)

                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                // argPart is -1 when action is null or asSignedNumber yields null.
                OPEN_VIDEO ->
                    return context.intentFor<VideoEditorActivity>("argProjectId" to id, "argPart" to (action?.asSignedNumber ?: -1))
                ADD_TO_VIDEO -> {
                    // A null result from deserializing makes intent() return null, so no screen
                    // opens.
                    val args = id?.deserializeWithDefaults(object : TypeToken<VideoRedirect>() {})

                    if (args != null) {
                        // Without a stored answer, there are no projects if none of the saved ones can be read
                        val hasNoProjects = args.hasNoProjects ?: run {
                            val prefs = getPrefs()
                            // Entries that are missing, equal "{}" or fail to read are dropped;
                            // failures are logged at priority 6. For example, two saved IDs where
                            // one entry is "{}" still count as having projects.
                            prefs.getObject("prefsKeyVideoProjects", object : TypeToken<Set<String>>() {}).mapNotNull { projectId ->
                                try {
                                    val json = prefs.getString("prefsKeyVideoProjectForId_$projectId", null)
                                    if (json != null && json != "{}")
                                        json.deserializeWithDefaults(object : TypeToken<VideoProject>() {})
                                    else
                                        null
                                } catch (e: Throwable) {
                                    logWithPriority(6, e)
                                    null
                                }
                            }.isEmpty()
                        }

                        if (!hasNoProjects) {
                            // The prompt appears only when projects exist. The image wording needs
                            // fromImage set and fromGif unset, so a GIF gets the file wording.
                            showContextToastRes(
                                context.applicationContext,
                                if (args.fromImage && !args.fromGif)
                                    R.string.select_a_project_to_add_this_image_to
                                else
                                    R.string.select_a_project_to_add_this_file_to
                            )
                        }

                        return context.intentFor<MainActivity>(
                            Pair("argAddUriToVideoProject", args.uri),
                            Pair("argExtension", args.extension),
                            Pair("argFromImage", args.fromImage),
                            Pair("argFromGif", args.fromGif),
                            Pair("argAsSticker", args.asSticker)
                        )
                    } else {
                        return null
                    }
                }
                INCENTIVE ->
                    return context.intentFor<MainActivity>("argIncentive" to id)
                CREATE_PRINT -> {
                    // Print formats are offered in cm, mm and in; social formats only in px.
                    return context.intentFor<FormatSelectionActivity>(
                            "UNITS" to arrayOf("cm", "mm", "in")
                    )
                }
                CREATE_SOCIAL -> {
                    return context.intentFor<FormatSelectionActivity>(
                            "UNITS" to arrayOf("px")
                    )
                }
                TAB -> {
                    // id!! holds here because requiresId and the TAB check above already rejected
                    // a missing or unknown name.
                    return BottomTab.valueOf(id!!.upperCaseLocaleIndependent).toDrawerItem().asIntent().setClass(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                LOG_OUT -> {
                    // Logs out with the ACTIVE flow, then returns null so no Activity starts.
                    logOut(context, LogOutFlow.ACTIVE)
                    return null
                }
                else ->
                    throw UnsupportedOperationException("$name not allowed here")
            }
        }

        fun go() {
            val i = intent()

            if (i != null) {
                // Intents without REORDER_TO_FRONT, such as FORMAT, start a fresh task and clear
                // the old one. Reorder intents keep the current task and add NEW_TASK only when
                // the context is not an Activity, which Android requires.
                if (i.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT == 0) {
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else if (context !is Activity)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                context.startActivity(i)

                // After opening DesignEditorActivity, any fragment entries still on the calling
                // FragmentActivity's back stack are cleared.
                if (i.component?.className == DesignEditorActivity::class.java.name &&
                    ((context as? FragmentActivity)?.supportFragmentManager?.backStackEntryCount ?: 0) > 0) {
                    (context as? FragmentActivity)?.supportFragmentManager?.clearBackStack()
                }
            }
        }

        /**
         * Except for LOG_OUT, the stored callback repeats this call with the same arguments and an
         * Activity as context.
         */
        if (!isLoggedIn && !isOfflineMode) {
            // The explaining toast appears only while appLaunches is below 1.
            if (appLaunches < 1)
                showContextToastRes(context, R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

            context.intentFor<AppReopenActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).let(context::startActivity)

            if (this != LOG_OUT) {
                Dorderio.activityCallback = { activity: Activity ->
                    this@RedirectTarget.go(activity, id, action, loggedId, fromEditor)
                }
            }
        } else if (this == UPGRADE) {
            // id!! holds because UPGRADE requires an id. The flag is true when action contains
            // "pro_plus" or id contains "Use paid" or "Remove background"; for example, id "Remove
            // background" with a null action passes true.
            upgradeTo(context, id!!, false, action?.contains("pro_plus") == true || id.contains("Use paid") || id.contains("Remove background"))
        } else if (this == DOWNGRADE) {
            // Users with access who have not set prefsKeyCancelledInApp get DowngradeActivity;
            // everyone else gets SettingsActivity. If returnIfInstance yields nothing, the start
            // falls back to the context with NEW_TASK.
            if (hasPdfFeatureAccess && !getPrefs().getBoolean("prefsKeyCancelledInApp")) {
                context.returnIfInstance()?.startActivity<DowngradeActivity>("argFromInApp" to true) ?: run {
                    context.startActivity(context.intentFor<DowngradeActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } else {
                context.returnIfInstance()?.startActivity<SettingsActivity>() ?: run {
                    context.startActivity(context.intentFor<SettingsActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } else if (this == REPORT_ISSUE) {
            // The form opens only when returnIfInstance yields a value, and the id is sent as the
            // reason.
            context.returnIfInstance()?.let {
                showFeedbackForm(it) { json -> json.put("reason", id) }
            }
        } else {
            if (fromEditor) {
                go()
            } else {
                // Cleared before posting, so the check below sees only a value set after this
                // event was posted.
                Dorderio.foregroundFlag = false

                Event("cmdEditorCloseAndGo", id, action = action, data = this).post(0L)

                // Go from here unless an open editor picked up the event
                if (!Dorderio.foregroundFlag) {
                    go()
                }
            }
        }

        /**
         * The map holds the lower-case target name, and id and action only when they are non-null.
         */
        Analytics.logEventWithDebounce(
            if (fromEditor) "Redirect from editor" else "Redirect",
            mutableMapOf("target" to this.nameLowerCase).apply {
                if (loggedId != null) put("id", loggedId)
                if (action != null) put("action", action)
            }
        )
    }

}
