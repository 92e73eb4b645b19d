package com.dorderio.dynamic;

import android.content.Intent;

import com.dorderio.app.network.FileNotificationService;

import w2.f_2;

public final class VideoAssemblyService extends FileNotificationService {

    public VideoAssemblyService() {
        super(null, null, null, null);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Does no work: each intent only stops the service.
        stopSelf();
    }

    public static final Companion companion = new Companion(null);

    /**
     * Has no members; the constructor argument is ignored.
     */
    public static final class Companion {
        public Companion(f_2 marker) { }
    }
}
