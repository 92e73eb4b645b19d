/*
 * Opens Facebook's share dialog for the content named in the launching intent. callbackManager
 * routes the dialog's result to FacebookShareCallback. A stream URI not starting with http is
 * shared as a photo; an http stream URI, or the argUrlString extra, is shared as a link. With
 * neither, the activity just finishes. Any failure while building or showing the dialog is logged,
 * a processing error toast is shown and the activity closes.
 */
package com.dorderio.app.utilities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.flyers.R;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import analytics.FacebookShareCallback;
import kotlin.text.StringsKt;
import logging.Logger2;
import uris.UriHelpers;

public final class FacebookShareActivity extends ToolbarActivity {
    /**
     * One instance per activity, so the dialog registration, result forwarding and unregistering
     * all work on the same manager.
     */
    public final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result is what makes the registered share callback fire.
        FacebookKt.handleActivityResult(callbackManager, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String urlString = getIntent().getStringExtra("argUrlString");
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookShareCallback(this));

        Throwable error;
        try {
            // The prefix check is case-sensitive and also matches https, so web URIs go to the
            // link branch.
            if (uri != null && !StringsKt.startsWith(uri.toString(), "http", false)) {
                shareDialog.show(
                        new SharePhotoContent.Builder()
                                .addPhoto(
                                        new SharePhoto.Builder()
                                                .setImageUrl(uri)
                                                .build()
                                )
                                .build()
                );
            } else if (uri == null && urlString == null) {
                finish();
            } else {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                if (uri == null) {
                    // The stream URI wins over argUrlString when both are present.
                    uri = UriHelpers.toUri(urlString);
                }
                shareDialog.show(
                        builder
                                .setContentUrl(uri)
                                .build()
                );
            }
            error = null;
        } catch (Throwable t) {
            error = t;
            Logger2.logThrowableWithPriority(6, t);
        }

        // error stays null when the dialog was shown or the activity finished normally.
        if (error != null) {
            UtilsKt.toastRequestProcessingError(this, 0, 1);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered before super.onDestroy().
        FacebookKt.unregisterFbCallback(callbackManager);
        super.onDestroy();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_container_no_toolbar;
    }
}
