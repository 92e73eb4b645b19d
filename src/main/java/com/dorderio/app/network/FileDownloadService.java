/*
 * Adapts FileNotificationService to downloads. It passes null and three command names to the
 * parent, and returns the system download icons where the parent asks for upload icons. The
 * no-argument constructor supplies the default command names.
 */
package com.dorderio.app.network;

public abstract class FileDownloadService extends FileNotificationService {
    public final int downloadIcon;
    public final int downloadDoneIcon;

    public FileDownloadService() {
        this("cmdFileDownloadProgress", "cmdFileDownloaded", "cmdFileDownloadFail");
    }

    public FileDownloadService(final String cmdProgress,
                               final String cmdDone,
                               final String cmdFailed) {
        super(null, cmdProgress, cmdDone, cmdFailed);
        downloadIcon = android.R.drawable.stat_sys_download;
        downloadDoneIcon = android.R.drawable.stat_sys_download_done;
    }

    @Override
    public int getUploadIcon() {
        return downloadIcon;
    }

    @Override
    public int getUploadDoneIcon() {
        return downloadDoneIcon;
    }
}
