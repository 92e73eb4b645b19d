/*
 * Places a user can pick a file from, each tied to an App that supplies its icon and title, and to
 * a test key whose string becomes the content description.
 */
package com.dorderio.app.model;

import android.graphics.drawable.Drawable;

import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.fileSourcePicker;
import com.dorderio.core.fragment.FileSourceItem;

public enum FileSource implements FileSourceItem {
    DOCUMENTS(fileSourcePicker.button.documents.INSTANCE, App.DOCUMENTS),
    GOOGLE_DRIVE(fileSourcePicker.button.googleDrive.INSTANCE, App.GOOGLE_DRIVE),
    ONEDRIVE(fileSourcePicker.button.oneDrive.INSTANCE, App.ONEDRIVE),
    DROPBOX(fileSourcePicker.button.dropBox.INSTANCE, App.DROPBOX),
    /** The user's own PDFs among their projects, picked in this app ({@link App#THIS}). */
    MY_PDFS(fileSourcePicker.button.myPdfs.INSTANCE, App.THIS);

    FileSource(TestKey testKey, App app) {
        this.app = app;
        // The key string is read once here, so each constant's content description stays fixed.
        this.contentDescription = testKey.getKey();
    }

    private final App app;
    private final String contentDescription;

    @Override
    public Integer getIconId() {
        // The icon and the title are asked of the App on each call instead of being stored.
        return app.getIconRes();
    }

    public final App getApp() {
        return app;
    }

    private Integer titleId;

    @Override
    public String getContentDescription() {
        return contentDescription;
    }

    @Override
    public String getTitle() {
        return app.getTitle();
    }

    private Drawable icon;

    @Override
    public Integer getTitleId() {
        return titleId;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
