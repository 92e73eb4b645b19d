/*
 * Holds the mutable style of a piece of text: font, size, bold, italic, underline and uppercase
 * flags, letter, line and paragraph spacing, and alignment. The fields are public and are also
 * exposed through getters and setters, so callers may use either route. A new instance starts with
 * left alignment, false flags and zero spacing. clone gives a separate copy whose font family is
 * itself cloned.
 */
package com.dorderio.app.model;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.model.FontSelection;

public final class TextSettings implements Cloneable {
    /**
     * unknown is declared first and so has ordinal 0, but new instances start at left, not
     * unknown.
     */
    public enum Alignment { unknown, left, right, center, flush }

    public FontSelection font;
    public float textSize;
    public boolean bold;
    public boolean italic;
    public boolean underlined;
    public boolean uppercase;
    public float letterSpacing;
    public float lineSpacing;
    public float paragraphSpacing;
    public Alignment alignment;

    public TextSettings(final FontSelection font, final float textSize) {
        this.font = font;
        this.textSize = textSize;

        // Alignment is the only field given a non-default start value; without this line
        // getAlignment would return null until a setter ran.
        alignment = Alignment.left;
    }

    @Override
    public TextSettings clone() {
        // Needs font and font.family to be non-null. The copy gets its own FontSelection holding a
        // clone of the family. Variant and style are passed over as they are, and the last
        // argument is always false rather than copied from the source.
        TextSettings textSettings = new TextSettings(new FontSelection(font.family.clone(), font.variant, font.style, false), textSize);

        // Every other field is copied by value. A field added to the class must also be copied
        // here, or clones will silently fall back to its default.
        textSettings.underlined = underlined;
        textSettings.bold = bold;
        textSettings.italic = italic;
        textSettings.letterSpacing = letterSpacing;
        textSettings.lineSpacing = lineSpacing;
        textSettings.paragraphSpacing = paragraphSpacing;
        textSettings.alignment = alignment;
        textSettings.uppercase = uppercase;

        return textSettings;
    }

    public final Alignment getAlignment() {
        return alignment;
    }

    public final boolean isBold() {
        return bold;
    }

    public final boolean isUppercase() {
        return uppercase;
    }

    public final FontSelection getFont() {
        return font;
    }

    public final boolean isUnderlined() {
        return underlined;
    }

    public final float getLetterSpacing() {
        return letterSpacing;
    }

    public final float getParagraphSpacing() {
        return paragraphSpacing;
    }

    public final float getTextSize() {
        return textSize;
    }

    public final boolean isItalic() {
        return italic;
    }

    public final float getLineSpacing() {
        return lineSpacing;
    }

    public final void setAlignment(final Alignment alignment) {
        // Null is rejected with an exception before assignment, so this setter can never store a
        // null alignment.
        Intrinsics.checkNotNullParameter(alignment, "<set-?>");
        this.alignment = alignment;
    }

    public final void setBold(final boolean bold) {
        this.bold = bold;
    }

    public final void setUppercase(final boolean uppercase) {
        this.uppercase = uppercase;
    }

    public final void setFont(final FontSelection font) {
        this.font = font;
    }

    public final void setUnderlined(final boolean underlined) {
        this.underlined = underlined;
    }

    public final void setLetterSpacing(final float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public final void setParagraphSpacing(final float paragraphSpacing) {
        this.paragraphSpacing = paragraphSpacing;
    }

    public final void setTextSize(final float textSize) {
        this.textSize = textSize;
    }

    public final void setItalic(final boolean italic) {
        this.italic = italic;
    }

    public final void setLineSpacing(final float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }
}
