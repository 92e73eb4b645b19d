package com.dorderio.app.fragments.library;

import kotlin.collections.ArraysKt;

import com.dorderio.app.model.BrandKitAsset;
import com.dorderio.app.model.BrandKitColor;
import com.dorderio.app.model.BrandKitFolder;
import com.dorderio.app.model.BrandKitIcon;
import com.dorderio.app.model.BrandKitLogo;
import com.dorderio.app.model.BrandKitText;

import com.dorderio.app.model.BrandKitContent;
import com.dorderio.app.model.BrandKitFont;
import com.dorderio.app.model.BrandKitImage;
import com.dorderio.app.model.BrandKitPalette;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.HelpersKt;

import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;

import com.dorderio.app.model.Labeled;

import logging.Logger2;

import org.json.JSONObject;

import services.CompanyConfig;

/**
 * Kinds of brand kit asset. The constant name feeds the endpoint path and the plural name, so
 * renaming a constant changes the server path it calls.
 */
public enum BrandKitAssetType implements Labeled {
    COLOR(true),
    IMAGE,
    LOGO,
    ICON {
        @Override
        public String getPluralName() {
            return "elements";
        }
    },
    TEXT,
    FONT(true),
    FOLDER,
    PALETTE(true),
    /**
     * CONTENT's toString adds a "Placeholder" prefix, so parse matches it before valueOf, which
     * would not accept the prefixed string.
     */
    CONTENT(true) {
        @Override
        public String toString() {
            return "Placeholder" + getLabel();
        }

        @Override
        public String getPluralName() {
            return "fields";
        }
    }
    ;

    /** The elements (stickers, shapes and objects): the name the folder screen gives {@link #ICON} */
    public static final BrandKitAssetType ELEMENT = ICON;

    BrandKitAssetType() {
        this(false);
    }

    /**
     * Only COLOR, FONT, PALETTE and CONTENT pass true; the no-argument constructor makes every
     * other type non-cacheable.
     */
    BrandKitAssetType(boolean cacheable) {
        this.cacheable = cacheable;
    }

    final private boolean cacheable;

    public final boolean isCacheable() {
        return cacheable;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getLabel() {
        return HelpersKt.normalized(getName());
    }

    @Override
    public String toString() {
        return getLabel();
    }

    // Bit 0 of the mask selects the default for companyAssets
    public static String getEndpoint$default(BrandKitAssetType type, boolean companyAssets, long[] ids, int mask) {
        return type.getEndpoint((mask & 1) != 0 ? UsageKt.useCompanyAssets() : companyAssets, ids);
    }

    public final String getEndpoint(boolean companyAssets, long... ids) {
        String slugCompanyKey = UsageKt.getActiveCompanyKey();
        String base;
        // The assets path is used only when company assets are asked for and the active key is
        // neither "dorderio" nor "1".
        boolean ownAssets = companyAssets && !"dorderio".equals(slugCompanyKey) && !String.valueOf(1).equals(slugCompanyKey);

        if (ownAssets) {
            final String[] companyKeys = CompanyConfig.current.getCompanyKeys();
            // The first configured company key also falls back to the library path.
            ownAssets = !Objects.equals(slugCompanyKey, companyKeys != null ? ArraysKt.firstOrNull(companyKeys) : null);
        }

        if (ownAssets) {
            base = "brand/companies/%1$s/assets/%2$ss";
        } else {
            // The library path takes the company id string in place of the key.
            base = "brand/companies/%1$s/library/%2$ss";
            slugCompanyKey = UsageKt.getActiveCompanyIdString();
        }

        final String path = String.format(base, slugCompanyKey, HelpersKt.nameLowerCase(this));

        //noinspection MismatchedStringBuilderAppend
        final StringBuilder endpoint = new StringBuilder(path);

        // The first id opens the query with '?' and later ones use '&'; ids 4 and 7 give
        // "?in[]=4&in[]=7". With no ids, the path has no query.
        for (int i = 0; i < ids.length; i++)
            endpoint.append(i == 0 ? '?' : '&').append("in[]=").append(ids[i]);

        return endpoint.toString();
    }

    /**
     * ICON and CONTENT override this; every other type appends 's'.
     */
    public String getPluralName() {
        return HelpersKt.nameLowerCase(this) + 's';
    }

    // Bit 1 of the mask selects the default for fromCache
    public static BrandKitAsset createAsset$default(BrandKitAssetType type, JSONObject joAsset, boolean fromCache, int mask) {
        // When mask bit 1 (value 2) is set, fromCache is always false, whatever was passed.
        return type.createAsset(joAsset, (mask & 2) != 0 ? false : fromCache);
    }

    /**
     * Maps each constant to its model class. Model constructors can throw JSONException, which is
     * rethrown unchecked so callers need no throws clause.
     */
    public final BrandKitAsset createAsset(JSONObject joAsset, boolean fromCache) {
        try {
            BrandKitAsset brandKitAsset;

            switch (this) {
                case COLOR:
                    brandKitAsset = new BrandKitColor(joAsset);
                    break;
                case IMAGE:
                    brandKitAsset = new BrandKitImage(joAsset);
                    break;
                case LOGO:
                    brandKitAsset = new BrandKitLogo(joAsset);
                    break;
                case ICON:
                    brandKitAsset = new BrandKitIcon(joAsset);
                    break;
                case TEXT:
                    brandKitAsset = new BrandKitText(joAsset);
                    break;
                case FONT:
                    brandKitAsset = new BrandKitFont(joAsset);
                    break;
                case FOLDER:
                    brandKitAsset = new BrandKitFolder(joAsset);
                    break;
                case PALETTE:
                    brandKitAsset = new BrandKitPalette(joAsset);
                    break;
                case CONTENT:
                    brandKitAsset = new BrandKitContent(joAsset);
                    break;
                // Reached only if a constant is added without a case here.
                default:
                    throw new NoWhenBranchMatchedException();
            }

            brandKitAsset.fromCache = fromCache;

            return brandKitAsset;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final String SECTION = "SECTION";
    public static final String ADD = "ADD";
    public static final String ADD_EXTRA = "ADD_EXTRA";

    final public static Companion Companion = new Companion();

    /** The type named {@code type} (the "type" of an asset), or null for an unknown one: see {@link Companion#parse} */
    public static BrandKitAssetType fromId(String type) {
        return Companion.parse(type);
    }

    /** The type keyed {@code type} (the "type" of an asset), or null for an unknown one: see {@link Companion#parse} */
    public static BrandKitAssetType fromKey(String type) {
        return Companion.parse(type);
    }

    /** The type named {@code type}, or null for an unknown one ({@link Companion#parse}), for Kotlin callers */
    public static BrandKitAssetType parse(String type) {
        return Companion.parse(type);
    }

    /** The type of the asset type name {@code type}, or null for an unknown one: see {@link Companion#parse} */
    public static BrandKitAssetType toAssetType(String type) {
        return Companion.parse(type);
    }

    /** The type named {@code type}, or null for an unknown one: see {@link Companion#parse} */
    public static BrandKitAssetType of(String type) {
        return Companion.parse(type);
    }

    /** The type named {@code type}, or null for an unknown one: see {@link Companion#parse} */
    public static BrandKitAssetType fromValue(String type) {
        return Companion.parse(type);
    }

    static final public class Companion {
        private Companion() {
            super();
        }

        /**
         * Returns null for an unknown type and reports it instead of throwing. The input is
         * upper-cased before valueOf, so case does not matter.
         */
        public final BrandKitAssetType parse(String type) {
            BrandKitAssetType assetType = null;

            if (type.equals(CONTENT.toString()))
                assetType = CONTENT;
            else
                try {
                    assetType = valueOf(HelpersKt.upperCaseLocaleIndependent(type));
                } catch(Throwable e) {
                    Logger2.report(new Exception("Unknown brand asset type " + type));
                }

            return assetType;
        }
    }
}
