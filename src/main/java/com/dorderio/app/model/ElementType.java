/*
 * Kinds of editor element, each with its name in the web editor, its name in the config, and flags
 * for text and native stickers; either name may be empty.
 */
package com.dorderio.app.model;

public enum ElementType {
    unknown("", "", false, false),
    multiSelect("", "multiselect", false, false),
    text("text", "text", true, false),
    textInsideSticker("text", "text", true, false),
    sticker("vector", "sticker", false, false),
    image("image", "image", false, false),
    logo("logo", "sticker", false, false),
    icon("icon", "sticker", false, false),
    background("", "background", false, false),
    shape("shape", "shape", false, false),
    video("video", "video", false, false),
    group("element", "group", false, false),
    /**
     * The four native stickers are textSticker, imageSticker, elementSticker and svgSticker, and
     * textSticker is the only one of them that is also text.
     */
    textSticker("text", "", true, true),
    imageSticker("imageSticker", "", false, true),
    elementSticker("elementSticker", "", false, true),
    svgSticker("svgSticker", "", false, true),
    template("", "", false, false),
    page("", "", false, false),
    videoPart("", "", false, false);

    /** The name the native sticker editor gives {@link #svgSticker}. */
    public static final ElementType svg = svgSticker;

    /**
     * The editor name comes first in the arguments, though the config name is the first field
     * declared.
     */
    ElementType(String inEditor, String inConfig, boolean isText, boolean isNativeSticker) {
        this.inEditor = inEditor;
        this.inConfig = inConfig;
        this.isText = isText;
        this.isNativeSticker = isNativeSticker;
    }

    private final String inConfig;
    public final String getInConfig() {
        return inConfig;
    }

    private final String inEditor;
    public final String getInEditor() {
        return inEditor;
    }

    private final boolean isText;
    public final boolean isText() {
        return isText;
    }

    private final boolean isNativeSticker;
    public final boolean isNativeSticker() {
        return isNativeSticker;
    }

    /**
     * The key of the type in the editor's restrictions: the web editor's name ("text", "image"…),
     * else the config name, else the constant's name.
     */
    public final String getKey() {
        // The fallback runs in order, so sticker gives "vector", background gives "background" and
        // template gives "template"; text, textInsideSticker and textSticker all give "text".
        return !inEditor.isEmpty() ? inEditor : !inConfig.isEmpty() ? inConfig : name();
    }
}
