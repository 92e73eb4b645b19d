/*
 * Image asset of the brand kit, built either from the server's JSON or from a type string alone.
 * The JSON constructor reads name, source and a 1-based image type from the "data" object, and
 * fillJson writes type and source back in the same form. The URL getters derive full, display and
 * thumbnail addresses from source. addToCache puts the image at the front of the company's cached
 * image list.
 */
package com.dorderio.app.model;

import android.content.Context;

import com.dorderio.app.model.BrandKitAsset;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final public class BrandKitImage extends BrandKitAsset {
    public BrandKitImage(String type) {
        super(0L, type, 0, 0L);
    }

    // Bit 0 of the mask selects the IMAGE type
    public BrandKitImage(String type, int mask) {
        // Mask bit 1 replaces type with IMAGE's label, so (x, 1) ignores x.
        this((mask & 1) != 0 ? BrandKitAssetType.IMAGE.toString() : type);
    }

    public enum Type {
        IMAGE,
        BACKGROUND
    }

    public Type imageType = Type.IMAGE;
    public String source;
    public Size size = new Size(100, 100);

    public BrandKitImage(JSONObject joAsset) throws JSONException {
        super(joAsset);

        // getJSONObject throws JSONException when "data" is missing, while the optString reads
        // below give an empty string for an absent key.
        final JSONObject data = joAsset.getJSONObject("data");
        name = data.optString("name");
        source = data.optString("source");

        // optInt gives 0 for a missing type, which makes -1 and keeps IMAGE; a type of 2 gives
        // ordinal 1, BACKGROUND.
        final int typeOrdinal = data.optInt("type") - 1; // JSON type is 1-based
        if (typeOrdinal > -1)
            imageType = Type.values()[typeOrdinal];
    }

    public final void setImageType(Type type) {
        imageType = type;
    }

    @Override
    public BrandKitAssetType addToCache(BrandKitContext brandKitContext, long companyId, boolean sectionAdd) {
        final List<BrandKitImage> library = CacheKt.getImages(brandKitContext).get(companyId);

        // A section add stops and returns null when the company has no list or the list already
        // holds this id; other adds skip the duplicate check.
        if (sectionAdd && (library == null || library.stream().anyMatch(it -> it.id == id)))
            return null;

        if (library != null)
            library.add(0, this);

        return BrandKitAssetType.IMAGE;
    }

    @Override
    public String getUrl() {
        return isLocal() ? null : source;
    }

    @Override
    public String getDisplayUrl(Context context) {
        final String url = source;
        if (url == null) return null;
        // Any context that is not a ToolbarActivity running on a tablet gets the mobile size.
        final ToolbarActivity activity = context instanceof ToolbarActivity ? (ToolbarActivity) context : null;
        return UtilsKt.reformatImageUrl(url, activity != null && activity.isTablet() ? "/tab/" : "/mobile/");
    }

    @Override
    public String getThumbUrl() {
        final String source = this.source;
        // A null source gives an empty string here, where getDisplayUrl gives null.
        return source == null ? "" : UtilsKt.reformatImageUrl(source, "/thumb/");
    }

    @Override
    public Media toMedia() {
        final Media media = super.toMedia();
        media.setUrl(source);
        media.setSize(Size.copy(size, 0.0F, 0.0F, 3));
        return media;
    }

    @Override
    public JSONObject fillJson(JSONObject jo) throws JSONException {
        // The ordinal plus one matches the 1-based type the JSON constructor reads, so BACKGROUND
        // is written as 2.
        return jo.put("type", imageType.ordinal() + 1).put("source", source);
    }

    @Override
    public BrandKitImage clone() {
        try {
            // id is put after toJson so the copy keeps it; a JSONException is rethrown unchecked
            // through sneakyThrow.
            return new BrandKitImage(toJson().put("id", id));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception leaves without being declared.
        throw (T) thrown;
    }
}
