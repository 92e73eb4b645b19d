/*
 * Purposes a media picker can be opened for, each flagged as video, audio or neither; a() reports
 * audio and b() reports video.
 */
package com.dorderio.app.activity;

public enum MediaPickingFlow {
    LIBRARY_IMAGE(false, false, 3),
    LIBRARY_BACKGROUND(false, false, 3),
    LIBRARY_LOGO(false, false, 3),
    LIBRARY_ICON(false, false, 3),
    EDITOR_IMAGE(false, false, 3),
    EDITOR_BACKGROUND(false, false, 3),
    CONVERT_IMAGE(false, false, 3),
    VIDEO(true, false, 2),
    EDITOR_VIDEO(true, false, 2),
    AUDIO(false, true, 1),
    EDITOR_AUDIO(false, true, 1),
    IMAGE_FOR_VIDEO(false, false, 3),
    EDITOR_IMAGE_FOR_VIDEO(false, false, 3),
    /** The logo picked for the AI logo of template automation */
    AUTOMATION_AI_LOGO(false, false, 3);

    private final boolean isAudio;
    private final boolean isVideo;

    MediaPickingFlow(boolean z, boolean z2) {
        this.isVideo = z;
        this.isAudio = z2;
    }

    // Bits in the mask reset the matching flag to false
    MediaPickingFlow(boolean z, boolean z2, int i) {
        // Example: VIDEO passes mask 2, so bit 1 is clear and isVideo stays true while bit 2
        // forces isAudio to false; AUDIO passes mask 1, which forces isVideo to false and keeps
        // isAudio true.
        this((i & 1) != 0 ? false : z, (i & 2) != 0 ? false : z2);
    }

    public final boolean a() {
        return this.isAudio;
    }

    public final boolean b() {
        return this.isVideo;
    }
}
