/*
 * Lists the outcomes of a file upload and holds one shared OkHttpClient for uploads. The client is
 * built from the app's client with longer limits: 30 s to connect, 30 min for each read or write
 * and one hour for a whole call.
 */
package com.dorderio.app.utilities;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public enum FileUpload {
    COMPLETED,
    FAILED,
    CANCELED;

    public static final Companion Companion = new Companion();
    private static final OkHttpClient HTTP_CLIENT;

    static {
        OkHttpClient.Builder builder = UtilsKt.getHttpClient().newBuilder()
                .connectTimeout(30L, TimeUnit.SECONDS);
        TimeUnit unit = TimeUnit.MINUTES;
        HTTP_CLIENT = builder
                .writeTimeout(30L, unit)
                .readTimeout(30L, unit)
                .callTimeout(1L, TimeUnit.HOURS)
                .build();
    }

    public static final OkHttpClient getHttpClient() {
        return HTTP_CLIENT;
    }

    public static final class Companion {
    }
}
