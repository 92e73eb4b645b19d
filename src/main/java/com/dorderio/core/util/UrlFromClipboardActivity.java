/*
 * Reads the clipboard through Logger2.matchFromClipboard with the web URL pattern and, on a match,
 * returns the text as the data URI of a RESULT_OK intent. Without a match no result is set, so the
 * caller gets RESULT_CANCELED; either way the activity finishes.
 */
package com.dorderio.core.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;

import f0.UriUtil;

import logging.Logger2;

import java.util.regex.Pattern;

public final class UrlFromClipboardActivity extends Activity {
    public void returnUrlFromClipboard() {
        final Pattern url = Patterns.WEB_URL;

        final String text = Logger2.matchFromClipboard(this, url, getIntent().getIntExtra("error", 0));

        if (text != null)
            setResult(RESULT_OK, new Intent("action_get_url_from_clipboard", UriUtil.toUri(text)));

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 10 only the focused app may read the clipboard, so on those versions the
        // read waits for window focus.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            returnUrlFromClipboard();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            returnUrlFromClipboard();
    }
}
