/*
 * Describes each export format: the file type it downloads as, three quality strings, and flags
 * for image, video and project-share support. A display name and a MIME type are derived from
 * these values.
 */
package com.dorderio.app.network;

import com.dorderio.core.util.HelpersKt;

import kotlin.collections.MapsKt;

import w.AddressRules;

public enum Format {
    /**
     * The constructor takes qualities as high, good, low, and the low one is stored as the
     * default. For JPG, for example, the default is "85" and the good quality is "95".
     */
    JPG("jpeg", "100", "95", "85", true, false, true),
    PNG("png", "100", "100", "100", true, false, true),
    PDF("pdf", "print", "web", "web", false, false, true),
    /**
     * DOC downloads as pdf exactly like PDF; the only difference is that it does not support
     * project share.
     */
    DOC("pdf", "print", "web", "web", false, false, false),
    MP4("mp4", "3", "2", "1", false, true, true)
    ;

    private final String downloadFormat, highQuality, defaultQuality, goodQuality;
    private final boolean image;
    private final boolean video;
    private final boolean supportsProjectShare;

    Format(final String format, final String high, final String good, final String low, final boolean image, final boolean video, final boolean supportsProjectShare) {
        downloadFormat = format;
        highQuality = high;
        goodQuality = good;
        defaultQuality = low;

        this.image = image;
        this.video = video;
        this.supportsProjectShare = supportsProjectShare;
    }

    public final String getDownloadFormat() {
        return downloadFormat;
    }

    public final String getHighQuality() {
        return highQuality;
    }

    public final String getDefaultQuality() {
        return defaultQuality;
    }

    public final boolean isImage() {
        return image;
    }

    public final boolean isVideo() {
        return video;
    }

    public final String getDisplayName() {
        // Looks up the lower-case form of the constant in AddressRules.formatNames. Kotlin's
        // getValue throws if that key is absent.
        return MapsKt.getValue(AddressRules.formatNames, HelpersKt.nameLowerCase(this));
    }

    public final boolean isProjectShareSupported() {
        return supportsProjectShare;
    }

    public final String getGoodQuality() {
        return goodQuality;
    }

    /** The MIME type of the files downloaded in this format ("image/jpeg", "application/pdf" …). */
    public final String getMimeType() {
        // Any download format other than jpeg, png or mp4 falls to the PDF type, and this covers
        // both PDF and DOC.
        switch (downloadFormat) {
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp4":
                return "video/mp4";
            default:
                return "application/pdf";
        }
    }
}
