/*
 * Turns one auto-creation progress message into cached folder progress, app events and a system
 * notification. A message with progress, total and company ID takes the workspace path: it derives
 * a percent, clamps it against TemplateAutomation.companyProgress so the reported value does not
 * drop, then updates either a folder's cached percent or a per-company ongoing notification. Any
 * other message with a refreshFolderId resets that folder's cache entry. For push messages or
 * matching pending requests, it also updates a per-folder notification and sends refresh events.
 * Builders are kept in TemplateAutomation maps so later messages update the same notification, and
 * events are sent on mainDispatcher.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.AutomationProgress
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.cacheEntry
import common.key
import com.dorderio.app.utilities.userId as userKey
import com.dorderio.app.utilities.activeCompanyId as accountKey
import resources.accentColor as color
import resources.getString as resString
import com.dorderio.core.util.addAction
import com.dorderio.core.util.getOrCreateNotificationChannel
import org.jetbrains.anko.intentFor as intent
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import org.jetbrains.anko.notificationManager as system
import com.dorderio.core.util.withTitle
import com.dorderio.flyers.R
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Handles a single progress message for auto-creation.
 * Returns false if the message carries neither a company ID nor a folder to refresh, otherwise true.
 */
suspend fun handleAutoCreationProgress(message: AutomationProgress, context: Context?, fromPush: Boolean, automationId: String): Boolean {
    message.progress?.let { totalProgress ->
        message.total?.let { totalCount ->
            message.companyId?.let { companyId ->
                // Workspace
                val taskType = message.type
                // Preview messages are those with no folder ID and a type that does not start with
                // the forced-propagation prefix; a null type never counts as preview.
                val loadingPreview = message.folderId == null && taskType != null && !taskType.startsWith("linked_workspace_templates_forced_propagation")
                // A plain workspace message starts its bar at 25%: 2 of 4 gives 2*75 + 4*25 = 250
                // of 400, so 62%. Preview messages scale the raw count instead; folder messages
                // take the plain share, so 3 of 12 gives 25%.
                val progress = totalProgress * (if (loadingPreview) 1 else if (message.folderId != null) 100 else 75) + (if (loadingPreview || message.folderId != null) 0 else totalCount * 25)
                // Preview bars fill only a quarter: 4 of 4 gives progress 4 and total 16, so 4 *
                // 100 / 16 = 25%, which is where the plain workspace bar starts.
                val total = totalCount * (if (loadingPreview) 4 else 100)

                // The value is -1 when nothing is stored yet, so the first percent, even 0, counts
                // as new.
                val previousProgressPercent = TemplateAutomation.companyProgress[companyId] ?: -1
                // max keeps the reported percent from falling below the last stored one, so a
                // stored 62 and a new 50 still give 62.
                val progressPercent = max(progress * 100 / total, previousProgressPercent)

                if (message.folderId != null)
                    // Folder messages write the percent onto the cached list entry with the same
                    // ID; if no entry matches, nothing is written.
                    Dorderio.dataCache.getList("$companyId${Cache.keySuffix}")
                        .firstOrNull { it.id == message.folderId }
                        ?.progressPercent = progressPercent

                // Nothing new to report
                if (progressPercent <= previousProgressPercent && (message.folderId != null || loadingPreview || companyId in TemplateAutomation.notifiedCompanyIds))
                    // A plain workspace message whose company is not yet in notifiedCompanyIds
                    // goes on, so its first notification is posted even without a higher percent.
                    return true

                withContext(mainDispatcher) {
                    // flag tells listeners whether this percent belongs to the preview phase.
                    Event("cmdAutomationProgress", progress = progressPercent, data = message, flag = loadingPreview).send()
                }

                // Only workspace-level messages get a notification; folder messages end after the
                // event.
                if (message.folderId == null) {
                    context?.let { cxt ->
                        cxt.system?.let { notificationManager ->
                            val notificationId = companyId.toInt()

                            // One builder per company is kept, so each message updates the same
                            // ongoing notification under notificationId.
                            val b = TemplateAutomation.companyBuilders[companyId] ?: run {
                                val channelId =
                                    notificationManager.getOrCreateNotificationChannel(
                                        "2.info",
                                        resString(R.string.system)
                                    )
                                NotificationCompat.Builder(cxt, channelId)
                                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                                    .setColor(cxt.color())
                                    .setOngoing(true)
                                    .withTitle(resString(R.string.creating_new_content))
                                    .apply { TemplateAutomation.companyBuilders[companyId] = this }
                            }

                            // The preview action is added at most once per company, because the
                            // company joins notifiedCompanyIds right after. It is never added
                            // during preview or for companies in reopenedCompanyIds.
                            if (!loadingPreview && companyId !in TemplateAutomation.reopenedCompanyIds && companyId !in TemplateAutomation.notifiedCompanyIds) {
                                b.addAction(
                                    R.drawable.ic_launch_24dp,
                                    R.string.preview_workspace,
                                    PendingIntent.getActivity(
                                        cxt,
                                        companyId.toInt(),
                                        cxt.intent<AppReopenActivity>(
                                            "argCompanyId" to companyId
                                        ),
                                        pendingIntentFlags
                                    )
                                )

                                TemplateAutomation.notifiedCompanyIds.add(companyId)
                            }

                            // The percent is stored only here, so without a context or
                            // notification manager companyProgress is not updated and the next
                            // message is compared with the older value.
                            TemplateAutomation.companyProgress[companyId] = progressPercent
                            // The bar uses the raw progress and total, not the clamped percent, so
                            // the bar can move back even when the event percent did not.
                            notificationManager.notify(notificationId, b.setProgress(total, progress, false).build())
                        }
                    }
                }

                return true
            }
        }
    }

    // Folder
    message.refreshFolderId?.let { folderId ->
        cacheEntry("Folder_${Screen.USER_PROJECTS.key}_${userKey}_${accountKey}_$folderId").setTime(0L)
        // folder may be null; the notification text then falls back to the folder ID.
        val folder = TemplateAutomation.getFolder(folderId)

        // The cache entry is reset for every such message, but notifications and events follow
        // only for push messages or when a pending request has this automation ID.
        if (fromPush || TemplateAutomation.pendingRequests().any { it.automationId == automationId }) {
            var progressPercent: Int? = null

            message.progress?.let { progress ->
                message.total?.let { total ->
                    context?.let { cxt ->
                        cxt.system?.let { notificationManager ->
                            val notificationId = message.notificationId!!

                            // The builder is created once per folder; its progress is updated on
                            // every message.
                            val b = TemplateAutomation.folderBuilders[folderId] ?: run {
                                val channelId =
                                    notificationManager.getOrCreateNotificationChannel(
                                        "2.info",
                                        resString(R.string.system)
                                    )
                                NotificationCompat.Builder(cxt, channelId)
                                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                                    .setColor(cxt.color())
                                    .setOngoing(false)
                                    .setContentText(folder?.name ?: folderId.toString())
                                    .withTitle(resString(R.string.creating_new_content))
                                    .setProgress(total, progress, false)
                                    .addAction(
                                        R.drawable.ic_launch_24dp,
                                        R.string.show_me,
                                        PendingIntent.getActivity(
                                            cxt,
                                            folderId.toInt(),
                                            cxt.intent<AppReopenActivity>(
                                                "argFolderId" to folderId
                                            ),
                                            pendingIntentFlags
                                        )
                                    )
                                    .apply { TemplateAutomation.folderBuilders[folderId] = this }
                            }

                            // setProgress is applied again because a reused builder still holds
                            // the values from an earlier message.
                            notificationManager.notify(notificationId, b.setProgress(total, progress, false).build())
                        }
                    }

                    // This is computed even without a context, so the progress event is still
                    // sent; 3 of 12 gives 25.
                    progressPercent = progress * 100 / total
                }
            }

            withContext(mainDispatcher) {
                progressPercent?.let {
                    Event(
                        "cmdAutomationProgress",
                        folder?.name,
                        it,
                        data = message
                    ).send()
                }
                // Projects are refreshed for the folder even when the message had no progress or
                // total.
                Event("cmdRefreshProjects", screenArgument = folderId).send()
            }
        }

        // A folder message counts as handled even when the push and pending-request check fails.
        return true
    }

    // Reached when progress, total or company ID is missing and there is no refreshFolderId.
    return false
}
