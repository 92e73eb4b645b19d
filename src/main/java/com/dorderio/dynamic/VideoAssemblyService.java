package com.dorderio.dynamic;

import android.content.Intent;

import com.dorderio.app.network.FileNotificationService;
import com.dorderio.core.util.VideoProvider;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VideoAssemblyService extends FileNotificationService {

    public VideoAssemblyService() {
        super(null, null, null, null);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Does no work: each intent only stops the service.
        stopSelf();
    }

    /**
     * The frame at {@code timeMs} milliseconds of the video at {@code url}, as a picture file in
     * the cache, or null when none could be read; see {@link VideoProvider#createThumbnail}.
     */
    public static File createThumbnail(String url, long timeMs) {
        return VideoProvider.INSTANCE.createThumbnail(url, timeMs);
    }

    public static final Companion companion = new Companion(null);

    /**
     * Has no members; the constructor argument is ignored.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) { }
    }
}
