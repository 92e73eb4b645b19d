/*
 * Copies the "url" extra through Logger2.copyToClipboard, passing the "success" and "error" int
 * extras, each defaulting to 0, then finishes at once without setting a content view.
 */
package com.dorderio.core.util;

import android.app.Activity;
import android.os.Bundle;

import logging.Logger2;

import kotlin.jvm.internal.Intrinsics;

public final class CopyToClipboardActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String url = getIntent().getStringExtra("url");
        // A missing "url" extra throws here, before anything is copied.
        Intrinsics.checkNotNull(url);

        Logger2.copyToClipboard(this, url, getIntent().getIntExtra("success", 0), getIntent().getIntExtra("error", 0));

        finish();
    }
}
