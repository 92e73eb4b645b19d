package com.dorderio.app.model;

import com.google.android.gms.common.annotation.KeepName;

import java.io.Serializable;
import java.util.Objects;

/**
 * Width and height are stored as floats. The double and int constructors narrow to float, so
 * doubles may lose precision.
 */
public final class Size implements Serializable {
    /**
     * The field names are kept as written so name-based serialization keeps matching them.
     */
    @KeepName private float width;
    @KeepName private float height;

    public Size(final double w, final double h) {
        this((float) w, (float) h);
    }

    public Size(final float w, final float h) {
        width = w;
        height = h;
    }

    public Size(final int w, final int h) {
        this((float) w, (float) h);
    }

    // Copy with defaults: bit 1 of the mask keeps the current width, bit 2 keeps the current height
    public static Size copy(final Size size, final float width, final float height, final int mask) {
        float newWidth = (mask & 1) != 0 ? size.width : width;
        float newHeight = (mask & 2) != 0 ? size.height : height;
        Objects.requireNonNull(size);
        return new Size(newWidth, newHeight);
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    public final void setWidth(final float width) {
        this.width = width;
    }

    public final void setHeight(final float height) {
        this.height = height;
    }

    @Override
    public boolean equals(final Object o) {
        // Adding 0 turns -0.0 into 0.0, so both zeros are equal; NaN equals NaN.
        return o instanceof Size && Float.compare(width + 0f, ((Size) o).width + 0f) == 0
                && Float.compare(height + 0f, ((Size) o).height + 0f) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the "width x height" text, e.g. "12.0 x 8.5", rather than the raw floats, with
        // -0.0 read as 0.0 as in equals.
        return ((width + 0f) + " x " + (height + 0f)).hashCode();
    }

    @Override
    public String toString() {
        return width + " x " + height;
    }
}
