/*
 * Lists three preset text styles. Each pairs a string resource for its label with a text size in
 * sp and a separate size factor used by the editor. The values are fixed per constant and are only
 * read back through the getters.
 */
package com.dorderio.app.model;

import androidx.annotation.StringRes;

import com.dorderio.flyers.R;

public enum StandardText {
    HEADING(R.string.add_heading, 24, 0.2f),
    SUBHEADING(R.string.add_subheading, 18, 0.142857142857f),
    BODY(R.string.add_body_text, 14, 0.0833333333333f)
    ;

    private final int textId, textSizeSp;
    private final float editorTextSizeFactor;

    StandardText(@StringRes final int textId, final int textSizeSp, final float editorTextSizeFactor) {
        this.textId = textId;
        this.textSizeSp = textSizeSp;
        this.editorTextSizeFactor = editorTextSizeFactor;
    }

    public final float getEditorTextSizeFactor() {
        return editorTextSizeFactor;
    }

    public final int getTextId() {
        return textId;
    }

    public final int getTextSizeSp() {
        return textSizeSp;
    }
}
