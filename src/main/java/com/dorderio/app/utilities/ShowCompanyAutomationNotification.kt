/*
 * Reports a finished workspace automation. It first sends a WORKSPACE cmdAutomationSuccess event
 * on the main dispatcher, then either posts a notification or cancels one. The company id as an
 * Int serves as both the notification id and the PendingIntent request code, so a later post or
 * cancel for the same company replaces or removes the earlier notification.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event
import resources.accentColor
import helpers.startedCount as foregroundActivityCount
import resources.getString as stringRes
import com.dorderio.core.util.DownloadManagerUtils
import intents.ActivityStarter as IntentBuilder
import com.dorderio.core.util.addAction as addActionButton
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.pendingIntentFlags as flagImmutable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.withText
import com.dorderio.flyers.R
import kotlinx.coroutines.withContext

suspend fun showCompanyAutomationNotification(companyId: Long?, context: Context) {
    withContext(mainDispatcher()) {
        Event("cmdAutomationSuccess", type = AutomationType.WORKSPACE, itemId = companyId).send()
    }

    val alreadyViewing = companyId == currentCompanyId()
    val nm = DownloadManagerUtils.notificationManager(context)

    // A notification is posted unless the user is already viewing this company while at least one
    // activity is started; in that case any earlier notification for the company is cancelled
    // instead.
    if (!alreadyViewing || foregroundActivityCount() <= 0) {
        val openNow = PendingIntent.getActivity(
            context,
            companyId!!.toInt(),
            IntentBuilder.build(
                context,
                AppReopenActivity::class.java,
                "argCompanyId" to companyId, "OPENED_FROM_NOTIFICATION_ID" to companyId.toInt()
            ),
            flagImmutable
        )

        // The company is dropped from the queued ids just before its notification is posted.
        TemplateAutomation.queuedCompanyIds().remove(companyId)

        nm.notify(
            companyId.toInt(),
            NotificationCompat.Builder(context, ensureNotificationChannel(nm, "2.info", stringRes(R.string.system)))
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setColor(context.accentColor())
                .withText(stringRes(R.string.your_workspace_is_ready))
                .setContentIntent(openNow)
                .addActionButton(R.drawable.ic_launch_24dp, R.string.lets_start, openNow)
                .build()
        )
    } else {
        nm.cancel(companyId!!.toInt())
    }
}
