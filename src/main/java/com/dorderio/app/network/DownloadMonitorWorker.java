/*
 * Schedules and runs a WorkManager job that hands a download's id, item and text to
 * DownloadMonitorService. scheduleDownloadMonitor removes the id from the monitored downloads,
 * then enqueues one unique job per id. The job waits 3 seconds on the first attempt and 10 seconds
 * on later ones, and stores the attempt count plus one. When it runs, doWork reads these values
 * back and starts the service with them.
 */
package com.dorderio.app.network;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import intents.ActivityStarter;

import logging.Logger2;

import kotlin.Pair;

import m3.FragmentUtils;

import java.util.concurrent.TimeUnit;

public final class DownloadMonitorWorker extends Worker {
    public static void scheduleDownloadMonitor(Context c, long downloadId, String item, String text, int failAttempt) {
        FragmentUtils.getMonitoredDownloads(c).remove(downloadId);
        // Because of KEEP, a repeat call for the same id while its job is still pending is
        // ignored, and the earlier delay and data stand.
        WorkManager.getInstance(c)
                .beginUniqueWork(
                        "DownloadMonitorWorker_" + downloadId,
                        ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(DownloadMonitorWorker.class)
                                .setInitialDelay(failAttempt == 0 ? 3 : 10, TimeUnit.SECONDS)
                                .setInputData(
                                        new Data.Builder()
                                                .putLong("extra_download_id", downloadId)
                                                .putString("item", item)
                                                .putString("text", text)
                                                .putInt("AUTO_RETRY_ATTEMPT", failAttempt + 1)
                                                .build()
                                ).build()
                ).enqueue();
    }


    public DownloadMonitorWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Result doWork() {
        Context c = getApplicationContext();

        try {
            final long downloadId = getInputData().getLong("extra_download_id", 0L);
            final String autoId = getInputData().getString("item");
            final String text = getInputData().getString("text");
            final int failAttempt = getInputData().getInt("AUTO_RETRY_ATTEMPT", 0);

            // The service is started only when all three values are present. A missing id reads as
            // 0 and is skipped in the same way.
            if (downloadId != 0 && autoId != null && text != null)
                c.startService(ActivityStarter.createIntent(c, DownloadMonitorService.class, new Pair<>("extra_download_id", downloadId), new Pair<>("item", autoId), new Pair<>("text", text), new Pair<>("AUTO_RETRY_ATTEMPT", failAttempt)));
        } catch (Throwable th) {
            // Any failure, including one thrown by startService, is logged and swallowed here.
            Logger2.log(6, th);
        }

        // Success is reported even when nothing was started or an error was caught, so WorkManager
        // does not retry this job.
        return Result.success();
    }
}
