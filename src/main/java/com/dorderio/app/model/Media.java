/*
 * Holds one picked photo or video for an order: its source type, ids, size, file location and
 * editing flags. It also turns an online photo into the JSON sent with an order. The type
 * constants decide the answers of isOnlinePhoto and isUploadable and the branch
 * prepareOnlinePhotoDictionaryForSending takes. License data comes in through copyLicenseDataFrom,
 * which fills mediaId and size, and goes back out through getLicenseId and getThumbSize.
 * getExtension and cacheKey read fileUrl first and fall back to getUrl. Instances are
 * Java-serializable, but the transient fields are not written.
 */
package com.dorderio.app.model;

import logging.Logger2;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class Media extends Licenseable implements Serializable {
    /**
     * Serialized form version; changing it makes media serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1;

    /**
     * Shared instance whose getters expose two of the type values.
     */
    public static final Companion Companion = new Companion();

    /**
     * The integer value of type empty.
     */
    public static int typeEmpty = -1;
    /**
     * The integer value of type localUrl.
     */
    public static int typeLocalUrl = 1;
    /**
     * The integer value of type library.
     */
    public static int typeLibrary = 2;
    /**
     * The integer value of type facebook, representing the photo from Facebook.
     */
    public static int typeFacebook = 3;
    /**
     * The integer value of type instagram, representing the photo from Instagram.
     */
    public static int typeInstagram = 4;
    /**
     * The integer value of type onlineUrl, representing a photo saved online.
     */
    public static int typeOnlineUrl = 5;

    /**
     * The integer value of type youtubeVideo.
     */
    public static int typeYouTubeVideo = 6;
    /**
     * The integer value of type asset.
     */
    public static int typeAsset;

    private boolean checkedExif;
    private String assetId;
    private String mediaId;
    /**
     * Compared against the type constants. typeAsset has no initializer, so its value is 0.
     */
    private int type;
    private long epochDate;
    /**
     * Starts at 300 by 300 from the constructor; getSize, getThumbSize and getOriginalSize all
     * return this same object.
     */
    private Size size;

    /**
     * Java serialization skips this field, progress and justCreated, so after reading they come
     * back as null, 0 and false.
     */
    private transient String platformPhotoId;
    /**
     * JSON object text; prepareOnlinePhotoDictionaryForSending parses it into "data", so text that
     * is not a JSON object makes sending throw JSONException.
     */
    private String platformPhotoSizes;
    private transient float progress;
    private transient boolean justCreated;
    private int orientation;
    private String fileUrl;
    /**
     * When non-empty, it wins over the extension read from the path in getExtension; the dot is
     * added there, so it is kept without one.
     */
    private String confirmedExtension;
    private boolean backgroundRemoved;

    private String svgString;

    private boolean selected;

    private String uploadAsyncResponse;

    private boolean flippedHorizontally, flippedVertically;

    /**
     * Creates new media of the type passed in.
     *
     * @param type Use type constants defined in Media.
     */
    public Media(int type) {
        this.type = type;
        size = new Size(300, 300);
    }

    /**
     * Copies the base license data first, then takes the other's license id as mediaId; the
     * current size is kept when the other has no thumb size.
     */
    @Override
    public void copyLicenseDataFrom(final Licenseable other) {
        super.copyLicenseDataFrom(other);
        mediaId = other.getLicenseId();
        final Size thumbSize = other.getThumbSize();
        size = thumbSize == null ? size : thumbSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Needs the exact class, so the conditional cast below always yields o.
        if (o == null || !Objects.equals(Media.class, o.getClass())) return false;
        final Media media = (Media)(o instanceof Media ? o : null);
        // Media of different types with the same URL are unequal but still hash alike.
        return type == media.type && Objects.equals(getUrl(), media.getUrl());
    }

    @Override
    public int hashCode() {
        final String url = getUrl();
        // Uses only the URL, as equals does. With no URL, the hash is 0.
        return url != null ? url.hashCode() : 0;
    }

    public final String getAssetId() {
        return assetId;
    }

    public final boolean getBackgroundRemoved() {
        return backgroundRemoved;
    }

    public final boolean getCheckedExif() {
        return checkedExif;
    }

    public final String getConfirmedExtension() {
        return confirmedExtension;
    }

    public final long getEpochDate() {
        return epochDate;
    }

    public final String getFileUrl() {
        return fileUrl;
    }

    public final boolean getFlippedHorizontally() {
        return flippedHorizontally;
    }

    public final boolean getFlippedVertically() {
        return flippedVertically;
    }

    public final boolean getJustCreated() {
        return justCreated;
    }

    /**
     * Never null: a missing mediaId is reported as an empty string, while getMediaId returns the
     * raw null.
     */
    @Override
    public String getLicenseId() {
        return mediaId != null ? mediaId : "";
    }

    public final String getMediaId() {
        return mediaId;
    }

    public final int getOrientation() {
        return orientation;
    }

    public final String getPlatformPhotoId() {
        return platformPhotoId;
    }

    public final String getPlatformPhotoSizes() {
        return platformPhotoSizes;
    }

    public final float getProgress() {
        return progress;
    }

    public final boolean getSelected() {
        return selected;
    }

    public final Size getSize() {
        return size;
    }

    public final String getSvgString() {
        return svgString;
    }

    @Override
    public Size getThumbSize() {
        return size;
    }

    public final int getType() {
        return type;
    }

    public final String getUploadAsyncResponse() {
        return uploadAsyncResponse;
    }

    /**
     * The file extension of the photo with its dot, for example ".png": the confirmed one, else the
     * one of its file or URL, else ".jpg".
     */
    public final String getExtension() {
        String ext = confirmedExtension;
        if (ext == null || ext.isEmpty()) {
            String path = fileUrl != null ? fileUrl : getUrl();
            if (path != null) {
                // Drops any query or fragment, so "dir/photo.PNG?w=1" is read as "dir/photo.PNG".
                String name = path.split("[?#]", 2)[0];
                int slash = name.lastIndexOf('/');
                int dot = name.lastIndexOf('.');
                // The dot must come after the last slash and must not end the name. "a.b/file" and
                // "photo." give no extension and fall back to ".jpg"; "dir/photo.PNG?w=1" gives
                // "PNG".
                if (dot > slash && dot < name.length() - 1)
                    ext = name.substring(dot + 1);
            }
        }
        // Lower-cased with the root locale, so "PNG" becomes ".png" whatever the device language.
        return "." + (ext == null || ext.isEmpty() ? "jpg" : ext.toLowerCase(java.util.Locale.ROOT));
    }

    /** The same as {@link #getExtension()}. */
    public final String getPhotoExtension() {
        return getExtension();
    }

    /** A file name that tells this photo's files apart: a hash of its file or URL, then its extension. */
    public final String cacheKey() {
        String source = fileUrl != null ? fileUrl : getUrl();
        // Integer.toHexString prints the hash unsigned, so a negative hash gives eight hex digits.
        // With no file or URL the key is "0" plus the extension, so all such media share one key.
        return Integer.toHexString(source != null ? source.hashCode() : 0) + getExtension();
    }

    /** The size of the photo as it was picked (the same as {@link #getSize()}). */
    public final Size getOriginalSize() {
        return size;
    }

    public final boolean isOnlinePhoto() {
        // Library photos count as online too, though their JSON is sent as INKIVE rather than with
        // platform sizes.
        return type == typeFacebook || type == typeInstagram || type == typeLibrary || type == typeOnlineUrl;
    }

    public final boolean isUploadable() {
        // Since typeAsset is 0, media created with type 0 also counts as uploadable.
        return type == typeAsset || type == typeYouTubeVideo;
    }

    /**
     * "type" starts as ANDROID and later puts replace it; "comment" is added only for a non-blank
     * description. Library photos become INKIVE. Any other type with platformPhotoSizes gets the
     * parsed sizes under "data", typed FACEBOOK for typeFacebook and INSTAGRAM otherwise. A
     * non-library photo without sizes stays ANDROID.
     */
    public final JSONObject prepareOnlinePhotoDictionaryForSending() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "ANDROID");
        jsonObject.put("id", mediaId);
        jsonObject.put("date", String.valueOf(epochDate));

        final String description = getDescription();
        if (description != null && !isBlank(description))
            jsonObject.put("comment", getDescription());

        if (type == typeLibrary) {
            jsonObject.put("type", "INKIVE");
        } else {
            final String str = platformPhotoSizes;
            if (str != null) {
                Logger2.log("desc: " + str);
                Logger2.log("platformPS to string: " + str);
                // The sizes text is parsed here and again below, so malformed text throws before
                // "data" is set.
                Logger2.log("platformPS to string2: " + new JSONObject(str));
                jsonObject.put("data", new JSONObject(str));
                jsonObject.put("type", type == typeFacebook ? "FACEBOOK" : "INSTAGRAM");
            }
        }
        return jsonObject;
    }

    /**
     * Whether the text is empty or consists only of whitespace characters.
     */
    private static boolean isBlank(final String text) {
        // An empty string skips the loop and counts as blank. A character counts as blank if it is
        // Java whitespace or a Unicode space, so no-break spaces count too.
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) return false;
        }
        return true;
    }

    public final void setAssetId(final String value) {
        assetId = value;
    }

    public final void setBackgroundRemoved(boolean value) {
        backgroundRemoved = value;
    }

    public final void setCheckedExif(boolean value) {
        checkedExif = value;
    }

    public final void setConfirmedExtension(final String value) {
        confirmedExtension = value;
    }

    public final void setEpochDate(long value) {
        epochDate = value;
    }

    public final void setFileUrl(final String value) {
        fileUrl = value;
    }

    public final void setFlippedHorizontally(boolean value) {
        flippedHorizontally = value;
    }

    public final void setFlippedVertically(boolean value) {
        flippedVertically = value;
    }

    public final void setJustCreated(boolean value) {
        justCreated = value;
    }

    /**
     * Writes the same mediaId field that setMediaId writes and getLicenseId reads.
     */
    public void setLicenseId(final String value) {
        mediaId = value;
    }

    public final void setMediaId(final String value) {
        mediaId = value;
    }

    public final void setOrientation(int value) {
        orientation = value;
    }

    public final void setPlatformPhotoId(final String value) {
        platformPhotoId = value;
    }

    public final void setPlatformPhotoSizes(final String value) {
        platformPhotoSizes = value;
    }

    public final void setProgress(float value) {
        progress = value;
    }

    public final void setSelected(boolean value) {
        selected = value;
    }

    /**
     * Unlike setThumbSize, accepts null, after which all three size getters return null.
     */
    public final void setSize(final Size size) {
        this.size = size;
    }

    public final void setSvgString(final String value) {
        svgString = value;
    }

    public void setThumbSize(final Size size) {
        // A null size is ignored and the current size is kept.
        if (size != null)
            this.size = size;
    }

    public final void setType(int value) {
        type = value;
    }

    public final void setUploadAsyncResponse(final String value) {
        uploadAsyncResponse = value;
    }

    // region Companion object
    public static final class Companion {
        public final int getTypeOnlineUrl() {
            return Media.typeOnlineUrl;
        }
        public final int getTypeYouTubeVideo() {
            return Media.typeYouTubeVideo;
        }
    }

    // endregion
}
