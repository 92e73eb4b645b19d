/*
 * A WorkManager job that posts a marketing notification offering the free version while the
 * free-version redirect count is below 1; otherwise it only records an analytics event. Tapping
 * the notification opens AppReopenActivity in a new task with REDIRECT_TO_FREE_VERSION set to
 * true. The job reports success in every case, including when building the notification throws, so
 * WorkManager does not retry it.
 */
package com.dorderio.app.utilities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorderio.app.activity.AppReopenActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.flyers.R;

import analytics.Analytics;
import intents.IntentFactory;
import logging.Logger2;
import resources.ResourcesKt;
import services.SystemServices;

import kotlin.Pair;

public final class FreeVersionNotificationWorker extends Worker {
    public static final Companion Companion = new Companion();
    /**
     * The Companion's identity hash, fixed for the process but possibly different on the next
     * start. It serves as both the notification id and the PendingIntent request code, so a repeat
     * replaces the earlier notification.
     */
    public static final int notificationId = FreeVersionNotificationWorker.Companion.hashCode();

    public FreeVersionNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context applicationContext = getApplicationContext();
        if (ResourcesKt.getFreeVersionRedirectCount() < 1) {
            try {
                NotificationManager notificationManager = SystemServices.getNotificationManager(applicationContext);
                // The builder below posts on channel 5.priority, which is set up here first; from
                // Android 8 on, a notification for a channel that doesn't exist is not shown.
                HelpersKt.ensureNotificationChannel(applicationContext, "5.priority", ResourcesKt.getString(R.string.marketing));

                NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, "5.priority")
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setColor(ResourcesKt.getAccentColor(applicationContext))
                        .setContentTitle(ResourcesKt.getString(R.string.no_need_to_pay))
                        .setContentText(ResourcesKt.getString(R.string.tap_to_use_free_version_without_subscribing));

                Pair[] extras = new Pair[]{new Pair<>("REDIRECT_TO_FREE_VERSION", Boolean.TRUE)};
                Intent intent = IntentFactory.createIntent(applicationContext, AppReopenActivity.class, extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                notificationManager.notify(
                        notificationId,
                        builder
                                .setContentIntent(
                                        PendingIntent.getActivity(
                                                applicationContext,
                                                notificationId,
                                                intent,
                                                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE : 0
                                        )
                                )
                                .setAutoCancel(true)
                                .build()
                );

                Analytics.trackEvent(Analytics.INSTANCE, "Showed free version offer", false, false, 6);
            } catch (Throwable t) {
                Logger2.logThrowableWithPriority(6, t);
            }
        } else {
            Analytics.trackEvent(Analytics.INSTANCE, "Redirected to free version", false, false, 6);
        }

        // Success is returned for both branches and after a caught failure.
        return ListenableWorker.Result.success();
    }

    public static final class Companion {
    }
}
