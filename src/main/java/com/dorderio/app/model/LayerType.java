/*
 * Tabs of the layer list, each holding the test keys of its tab button and its list, a title
 * string resource, whether it can be searched, and the element types it shows. ALL and TEXT can be
 * searched, while IMAGES and OTHER cannot.
 */
package com.dorderio.app.model;

import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.layers;
import com.dorderio.flyers.R;

public enum LayerType {
    ALL(layers.button.all.INSTANCE, layers.layerList.all.INSTANCE, R.string.all, true),
    TEXT(layers.button.text.INSTANCE, layers.layerList.text.INSTANCE, R.string.text, true, ElementType.text, ElementType.textInsideSticker),
    IMAGES(layers.button.images.INSTANCE, layers.layerList.images.INSTANCE, R.string.images, false, ElementType.image, ElementType.background),
    /**
     * background is listed under both IMAGES and OTHER, and ALL passes no element types, so its
     * array is empty.
     */
    OTHER(layers.button.other.INSTANCE, layers.layerList.other.INSTANCE, R.string.other, false, ElementType.sticker, ElementType.logo, ElementType.icon, ElementType.shape, ElementType.background);

    LayerType(TestKey tabButtonKey, TestKey listKey, int title, boolean filterable, ElementType... elementType) {
        this.tabTestKey = tabButtonKey;
        this.listTestKey = listKey;
        this.title = title;
        this.supportsSearch = filterable;
        this.elementTypes = elementType;
    }

    private final TestKey tabTestKey;
    private final TestKey listTestKey;
    private final int title;
    private final boolean supportsSearch;
    private final ElementType[] elementTypes;

    public final TestKey getTabTestKey() {
        return tabTestKey;
    }

    public final TestKey getListTestKey() {
        return listTestKey;
    }

    public final int getTitleRes() {
        return title;
    }

    /** The same as {@link #getSupportsSearch()}. */
    public final boolean getSearchable() {
        return supportsSearch;
    }

    /** The test key of the tab's list (the same as {@link #getListTestKey()}). */
    public final TestKey getTestElement() {
        return listTestKey;
    }

    public final boolean getSupportsSearch() {
        return supportsSearch;
    }

    public final ElementType[] getElementTypes() {
        // This returns the constant's own array, so a change made by one caller alters the tab for
        // everyone who reads it.
        return elementTypes;
    }
}
