/*
 * Crops, flips, rotates and scales a bitmap as a Picasso transformation. The crop comes from
 * relative fractions, fixed pixel values or fallback ratios, and gravity can replace its origin.
 * crop() turns this into a source rectangle and draws it into a new ARGB_8888 bitmap. It then
 * applies the flip at the stage flipMode picks, then the rotation, then the scale. Each
 * intermediate bitmap that is neither the source nor the result is recycled once the next stage
 * has made a new one. All settings are public mutable fields, and key() passes the whole object to
 * HelpersKt.toJsonString to build Picasso's cache key.
 */
package com.dorderio.app.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.dorderio.core.util.HelpersKt;
import com.squareup.picasso.Transformation;

import logging.Logger2;

public final class CropTransformation implements Transformation {
    /**
     * Fraction of the source width or height used when the crop width or height is still 0, for
     * example 0.5 on an 800 px wide source gives 400; a value of 0 means no fallback.
     */
    public float fallbackWidthRatio;
    public float fallbackHeightRatio;

    /**
     * All four relative values start at -1, which turns relative cropping off in crop(); only the
     * four-float constructor sets them, clamped to 0..1.
     */
    public float cropX = -1f; // x -> 0..1
    public float cropY = -1f; // y
    public float cropWidth = -1f; // width
    public float cropHeight = -1f; // height
    public float rotation;
    public float scaleX = 1f, scaleY = 1f;
    public boolean flipHorizontal, flipVertical;
    public GravityHorizontal gravityHorizontal = GravityHorizontal.CENTER;
    public GravityVertical gravityVertical = GravityVertical.CENTER;
    public FlipMode flipMode = FlipMode.BEFORE_CROP_AND_ROTATE;

    /**
     * Pixel crop used when relative cropping is off; a width or height of 0 falls back to the
     * ratio and then to the full source size.
     */
    public int pixelX, pixelY;
    public int pixelWidth, pixelHeight;

    // Bits 4 and 8 of defaults select centered gravity instead of the given one
    public CropTransformation(float fallbackWidthRatio, float fallbackHeightRatio, GravityHorizontal gravityHorizontal, GravityVertical gravityVertical, int defaults) {
        // Relative values stay at -1 and pixel values at 0, so the size comes from the ratios and
        // the position from gravity: ratios 1 and 0.5 on a 400x300 source with CENTER give a
        // 400x150 crop at y = 75.
        this.fallbackWidthRatio = fallbackWidthRatio;
        this.fallbackHeightRatio = fallbackHeightRatio;
        this.gravityHorizontal = (defaults & 4) != 0 ? GravityHorizontal.CENTER : gravityHorizontal;
        this.gravityVertical = (defaults & 8) != 0 ? GravityVertical.CENTER : gravityVertical;
    }

    /** Fits the image to the given ratios, centred; see the five-argument constructor. */
    public CropTransformation(float fallbackWidthRatio, float fallbackHeightRatio) {
        this(fallbackWidthRatio, fallbackHeightRatio, GravityHorizontal.CENTER, GravityVertical.CENTER, 0);
    }

    /**
     * Non-finite input becomes 1, and other input is clamped to 0..1, so 1.5 gives 1, -0.2 gives 0
     * and NaN gives 1.
     */
    public CropTransformation(float x, float y, float width, float height) {
        cropX = isNanOrInfinite(x) ? 1f : (x < 0f ? 0f : (1f < x ? 1f : x));
        cropY = isNanOrInfinite(y) ? 1f : (y < 0f ? 0f : (1f < y ? 1f : y));
        cropWidth = isNanOrInfinite(width) ? 1f : (width < 0f ? 0f : (1f < width ? 1f : width));
        cropHeight = isNanOrInfinite(height) ? 1f : (height < 0f ? 0f : (1f < height ? 1f : height));
        // Gravity is nulled so crop() keeps the computed origin instead of overwriting pixelX and
        // pixelY.
        gravityHorizontal = null;
        gravityVertical = null;
    }

    /**
     * Values are stored without clamping, and the relative values stay at -1, so crop() uses this
     * rectangle as given.
     */
    public CropTransformation(int pixelX, int pixelY, int pixelWidth, int pixelHeight) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        gravityHorizontal = null;
        gravityVertical = null;
    }

    public final boolean isNanOrInfinite(float value) {
        return Float.isNaN(value) || Float.isInfinite(value);
    }

    public final CropTransformation setFlip(boolean horizontal, boolean vertical, FlipMode mode) {
        flipHorizontal = horizontal;
        flipVertical = vertical;
        flipMode = mode;
        return this;
    }

    /**
     * Mirrors the bitmap about its centre with a scale of -1 on each chosen axis, and returns the
     * input itself when neither flag is set. The input is recycled only when it is not
     * sourceBitmap, so the caller's original is left to crop().
     */
    public final Bitmap flip(Bitmap bitmap, Bitmap sourceBitmap) {
        if (flipHorizontal || flipVertical) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            if (flipHorizontal) matrix.preScale(-1f, 1f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            if (flipVertical) matrix.preScale(1f, -1f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

            Bitmap flipped = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    width,
                    height,
                    matrix,
                    false
            );
            if (flipped != bitmap && bitmap != sourceBitmap) {
                // We can already recycle a new bitmap if the source bitmap is preserved and
                // we don't need the one we just flipped anymore.
                bitmap.recycle();
            }
            return flipped;
        } else
            return bitmap;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so two configurations that must produce different
        // images need different keys.
        return HelpersKt.toJsonString(this);
    }

    public final CropTransformation setRotation(float rotation) {
        // A non-finite angle is stored as 0, which crop() treats as no rotation.
        this.rotation = isNanOrInfinite(rotation) ? 0f : rotation;
        return this;
    }

    public enum GravityHorizontal { LEFT, CENTER, RIGHT }

    public enum GravityVertical { TOP, CENTER, BOTTOM }

    @Override
    public Bitmap transform(Bitmap source) {
        // Passing true recycles the source whenever a different bitmap is returned, as Picasso's
        // Transformation contract requires.
        return crop(source, true);
    }

    /**
     * Stages run in this order: crop, rotate, scale, with the flip placed by flipMode. When
     * anything throws, the error is logged and the unchanged source is returned.
     */
    public final Bitmap crop(Bitmap source, boolean recycleSource) {
        // Per-image values live in locals, so the fields (and key()) stay as configured.
        int pixelX = this.pixelX, pixelY = this.pixelY, pixelWidth = this.pixelWidth, pixelHeight = this.pixelHeight;
        try {
            // Relative crop values only apply when none of them is negative.
            if (cropX >= 0 && cropY >= 0 && cropWidth >= 0 && cropHeight >= 0) {
                // Calculate pixel positions based on the percentages
                pixelX = (int) (source.getWidth() * cropX);
                pixelY = (int) (source.getHeight() * cropY);
                pixelWidth = (int) (source.getWidth() * cropWidth);
                pixelHeight = (int) (source.getHeight() * cropHeight);
            }

            // The ratio is applied only when neither the relative nor the pixel values gave a
            // width.
            if (pixelWidth == 0 && fallbackWidthRatio != 0f)
                pixelWidth = (int) (source.getWidth() * fallbackWidthRatio);

            if (pixelHeight == 0 && fallbackHeightRatio != 0f)
                pixelHeight = (int) (source.getHeight() * fallbackHeightRatio);

            // Still zero means no crop on this axis: the full source width is used.
            if (pixelWidth == 0) {
                pixelWidth = source.getWidth();
            }

            if (pixelHeight == 0) {
                pixelHeight = source.getHeight();
            }

            // Gravity replaces any x from earlier steps: with a 800 px source and a 600 px crop,
            // CENTER gives 100, RIGHT gives 200 and LEFT gives 0. When gravity is null, the
            // earlier x is kept.
            if (gravityHorizontal != null) {
                switch (gravityHorizontal) {
                    case CENTER:
                        pixelX = (source.getWidth() - pixelWidth) / 2;
                        break;
                    case RIGHT:
                        pixelX = source.getWidth() - pixelWidth;
                        break;
                    default:
                        pixelX = 0;
                        break;
                }
            }

            if (gravityVertical != null) {
                switch (gravityVertical) {
                    case CENTER:
                        pixelY = (source.getHeight() - pixelHeight) / 2;
                        break;
                    case BOTTOM:
                        pixelY = source.getHeight() - pixelHeight;
                        break;
                    default:
                        pixelY = 0;
                        break;
                }
            }

            // Define the source rectangle in pixels
            Rect srcRect = new Rect(pixelX, pixelY, pixelWidth + pixelX, pixelHeight + pixelY);

            // Define the destination rectangle in pixels
            Rect dstRect = new Rect(0, 0, pixelWidth, pixelHeight);

            // The crop rectangle is not mirrored, so in this mode the same pixel region is taken
            // from the mirrored image. Passing source twice keeps flip() from recycling it.
            Bitmap flipped =
                    flipMode == FlipMode.BEFORE_CROP_AND_ROTATE
                            ? flip(source, source)
                            : source;

            // Create a new bitmap for the cropped image
            Bitmap cropped = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            new Canvas(cropped).drawBitmap(flipped, srcRect, dstRect, null);

            // Only a flipped copy is freed here; the source stays alive until the end so that
            // later stages can compare against it.
            if (flipped != source)
                flipped.recycle();

            // Passing source as the second argument lets flip() recycle cropped, which is never
            // the source.
            Bitmap croppedFlippedInBetween =
                    flipMode == FlipMode.BETWEEN_CROP_AND_ROTATE
                            ? flip(cropped, source)
                            : cropped;

            Bitmap croppedRotated;
            if (rotation == 0f)
                croppedRotated = croppedFlippedInBetween;
            else {
                int width = croppedFlippedInBetween.getWidth();
                int height = croppedFlippedInBetween.getHeight();
                Matrix matrix = new Matrix();
                // createBitmap sizes its result to the rotated bounds, so turning a 200x100 bitmap
                // by 90 degrees yields a 100x200 one.
                matrix.preRotate(rotation, croppedFlippedInBetween.getWidth() / 2f, croppedFlippedInBetween.getHeight() / 2f);
                croppedRotated = Bitmap.createBitmap(
                        croppedFlippedInBetween,
                        0,
                        0,
                        width,
                        height,
                        matrix,
                        false
                );
                if (croppedRotated != croppedFlippedInBetween && croppedFlippedInBetween != source) {
                    // We can already recycle a new bitmap if the source bitmap is preserved and
                    // we don't need the one we just rotated anymore.
                    croppedFlippedInBetween.recycle();
                }
            }

            Bitmap croppedRotatedFlippedAfterwards =
                    flipMode == FlipMode.AFTER_CROP_AND_ROTATE
                            ? flip(croppedRotated, source)
                            : croppedRotated;

            Bitmap croppedRotatedFlippedResized;
            // An exact factor of 1 on both axes skips this stage; otherwise, for example, scaleX
            // 0.5 on a 400 px wide bitmap gives 200 px.
            if (scaleX == 1f && scaleY == 1f)
                croppedRotatedFlippedResized = croppedRotatedFlippedAfterwards;
            else {
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                croppedRotatedFlippedResized = Bitmap.createBitmap(
                        croppedRotatedFlippedAfterwards,
                        0,
                        0,
                        croppedRotatedFlippedAfterwards.getWidth(),
                        croppedRotatedFlippedAfterwards.getHeight(),
                        matrix,
                        false
                );
                if (croppedRotatedFlippedResized != croppedRotatedFlippedAfterwards && croppedRotatedFlippedAfterwards != source) {
                    // We can already recycle a new bitmap if the source bitmap is preserved and
                    // we don't need the one we just resized anymore.
                    croppedRotatedFlippedAfterwards.recycle();
                }
            }

            // The source is recycled only when the result is a different bitmap; with
            // recycleSource false, the caller still owns it.
            if (recycleSource && croppedRotatedFlippedResized != source)
                source.recycle();

            return croppedRotatedFlippedResized;
        } catch (Throwable t) {
            Logger2.logThrowable(t);
        }
        return source;
    }

    /**
     * Only the stage that matches this mode calls flip(), and flipHorizontal and flipVertical
     * choose the axes.
     */
    public enum FlipMode {
        /** Will flip the image before cropping and rotating. */
        BEFORE_CROP_AND_ROTATE,

        /** Will flip the image after cropping but before rotating. */
        BETWEEN_CROP_AND_ROTATE,

        /** Will flip the image after cropping and rotating. */
        AFTER_CROP_AND_ROTATE
    }
}
