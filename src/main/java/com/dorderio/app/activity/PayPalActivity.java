/*
 * Web view screen that requires an argReason extra and keeps it for the static getReason accessor.
 * It turns on JavaScript, wide viewport, DOM storage and database storage before attaching a
 * PayPalWebViewClient built with this activity.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.flyers.R;

import java.util.Objects;

import webclient.PayPalWebViewClient;

public final class PayPalActivity extends ToolbarActivity {
    public String reason;

    // Fails if the reason was never set
    public static final String getReason(PayPalActivity activity) {
        String str = activity.reason;
        if (str != null) {
            return str;
        }
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("reason");
        throw null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_webview;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String stringExtra = getIntent().getStringExtra("argReason");
        // A missing argReason throws here, so every launch must supply it.
        Objects.requireNonNull(stringExtra);
        this.reason = stringExtra;
        View findViewById = findViewById(R.id.wv);
        // The layout's wv view must be a WebView or this cast fails.
        WebView webView = (WebView) findViewById;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PayPalWebViewClient(this));
    }
}
