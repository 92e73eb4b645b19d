/*
 * Four constants, each a light-or-dark and muted-or-vibrant pair, that turn a Palette into one
 * color. pickSwatchColor chooses a swatch by distance, drops greyish swatches for the vibrant
 * members, then clamps the lightness of a copy of its HSL before converting it back to a color
 * int. Nothing is shared between calls.
 */
package com.dorderio.core.util;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import f0.FormatFieldsHost;

import java.util.Arrays;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Ambiance {
    LIGHT_MUTED(true, false),
    LIGHT_VIBRANT(true, true),
    DARK_MUTED(false, false),
    DARK_VIBRANT(false, true);

    public static final Companion Companion = new Companion(null);

    private static final int CHOICES = 3;
    /**
     * Light members raise a lightness below 0.7 to 0.7, and dark members lower one above 0.4 to
     * 0.4. With HSL lightness running from 0 to 1, light results land in 0.7 to 1 and dark ones in
     * 0 to 0.4.
     */
    private static final float MIN_LIGHTNESS = 0.7f;
    private static final float MAX_LIGHTNESS = 0.4f;

    private final boolean light;
    private final boolean saturated;

    Ambiance(boolean light, boolean saturated) {
        this.light = light;
        this.saturated = saturated;
    }

    /**
     * Picks a swatch color of the palette for this ambiance, with its lightness clamped to suit the ambiance.
     *
     * @param distance Up to {@link #CHOICES}, below 2 picks the swatch this member is named after, 2 the plain muted
     * or vibrant swatch and 3 the opposite one; above that, the first or last of all swatches after sorting them.
     * @return null if no fitting swatch was found, including a greyish one for a vibrant ambiance.
     */
    public Integer pickSwatchColor(Palette palette, int distance) {
        final Palette.Swatch idealSwatch;

        // Zero and negative distances also take the named swatch. Example: DARK_MUTED with 3 takes
        // getLightMutedSwatch. Past 3, FormatFieldsHost sorts the swatches; vibrant members take
        // the last, muted ones the first, and an empty palette gives null.
        if (distance <= CHOICES)
            idealSwatch = switch (this) {
                case LIGHT_MUTED -> distance < 2 ? palette.getLightMutedSwatch() :
                    distance == 2 ? palette.getMutedSwatch() : palette.getDarkMutedSwatch();
                case LIGHT_VIBRANT -> distance < 2 ? palette.getLightVibrantSwatch() :
                    distance == 2 ? palette.getVibrantSwatch() : palette.getDarkVibrantSwatch();
                case DARK_MUTED -> distance < 2 ? palette.getDarkMutedSwatch() :
                    distance == 2 ? palette.getMutedSwatch() : palette.getLightMutedSwatch();
                case DARK_VIBRANT -> distance < 2 ? palette.getDarkVibrantSwatch() :
                    distance == 2 ? palette.getVibrantSwatch() : palette.getLightVibrantSwatch();
            };
        else
            idealSwatch = !palette.getSwatches().isEmpty() ?
                CollectionsKt.sortedWith(palette.getSwatches(), new FormatFieldsHost<>()).
                    get(saturated ? palette.getSwatches().size() - 1 : 0) :
                null;

        final Palette.Swatch validIdealSwatch;

        if (idealSwatch != null) {
            final int idealRgb = idealSwatch.getRgb();
            final int maxDelta = 15;
            final int absDifference = Math.abs(Color.red(idealRgb) - Color.green(idealRgb));
            final boolean absDifferenceAppropriate = absDifference <= maxDelta;
            final int absDifference2 = Math.abs(Color.green(idealRgb) - Color.blue(idealRgb));
            final boolean absDifference2Appropriate = absDifference2 <= maxDelta;
            final int absDifference3 = Math.abs(Color.blue(idealRgb) - Color.red(idealRgb));
            final boolean absDifference3Appropriate = absDifference3 <= maxDelta;
            // A swatch counts as greyish when every pair of its channels differs by at most 15,
            // and only vibrant members reject it. Example: rgb(120, 128, 130) gives differences of
            // 8, 2 and 10, so DARK_VIBRANT returns null while DARK_MUTED keeps it.
            final boolean imbuedColor = !saturated ||
                !absDifferenceAppropriate || !absDifference2Appropriate || !absDifference3Appropriate;

            validIdealSwatch = imbuedColor ? idealSwatch : null;
        } else {
            validIdealSwatch = null;
        }

        final float[] augmentedHsl;

        if (validIdealSwatch != null) {
            // Edits go to a copy, so the array that getHsl returned stays as it was.
            augmentedHsl = Arrays.copyOf(validIdealSwatch.getHsl(), validIdealSwatch.getHsl().length);

            // The hue is moved into non-negative degrees before conversion; for example -30
            // becomes 330.
            while (augmentedHsl[0] < 0)
                augmentedHsl[0] += 360;

            if (light && augmentedHsl[2] < MIN_LIGHTNESS)
                augmentedHsl[2] = MIN_LIGHTNESS;
            else if (!light && augmentedHsl[2] > MAX_LIGHTNESS)
                augmentedHsl[2] = MAX_LIGHTNESS;
        } else
            augmentedHsl = null;

        return augmentedHsl != null ?
            ColorUtils.HSLToColor(augmentedHsl) :
            null;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}
    }
}
