// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper
// 2.8.0, not served): shows a bitmap with a crop window the user moves and resizes, rotates and flips
// the image, and crops it for real into an image file (saveCroppedImageAsync, reported to the
// OnCropImageCompleteListener).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class CropImageView extends FrameLayout {

    public enum RequestSizeOptions {
        NONE,
        SAMPLING,
        RESIZE_INSIDE,
        RESIZE_FIT,
        RESIZE_EXACT
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of a crop. */
    public static class CropResult {
        private final Uri originalUri;
        /** Where the cropped image was saved. */
        private final Uri uri;
        /** Why the crop failed, or null. */
        private final Exception error;
        private final float[] cropPoints;
        private final Rect cropRect;
        private final Rect wholeImageRect;
        private final int rotation;
        /** The sample size the image was loaded with. */
        private final int sampleSize;

        CropResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                   Rect wholeImageRect, int rotation, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.wholeImageRect = wholeImageRect;
            this.rotation = rotation;
            this.sampleSize = sampleSize;
        }

        public Uri getOriginalUri() { return originalUri; }

        public Uri getUri() { return uri; }

        public Exception getError() { return error; }

        public float[] getCropPoints() { return cropPoints; }

        public Rect getCropRect() { return cropRect; }

        public Rect getWholeImageRect() { return wholeImageRect; }

        public int getRotation() { return rotation; }

        public int getSampleSize() { return sampleSize; }
    }

    /** The crop window drawn over the image. */
    private final CropOverlayView mCropOverlayView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private Uri imageUri;
    /** Maps source pixels to the shown image (rotated and flipped, top-left at 0,0). */
    private final Matrix imageMatrix = new Matrix();
    private final RectF shownBounds = new RectF();
    /** The crop window, in the shown image's pixels. */
    private final RectF window = new RectF();
    private int degreesRotated;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCropOverlayView = new CropOverlayView(context, this);
        addView(mCropOverlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // As in the library, the crop screen's options (CropImage.ActivityBuilder) come with its intent
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        Bundle bundle = context instanceof Activity ? ((Activity) context).getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE) : null;
        CropImageOptions options = bundle != null ? bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS) : null;
        if (options != null) {
            aspectRatioX = options.aspectRatioX;
            aspectRatioY = options.aspectRatioY;
            mCropOverlayView.mFixAspectRatio = options.fixAspectRatio;
        }
    }

    // State the overlay draws and edits

    Bitmap bitmap() { return bitmap; }

    Matrix imageMatrix() { return imageMatrix; }

    RectF shownBounds() { return shownBounds; }

    RectF window() { return window; }

    /** The width:height the window keeps while the aspect ratio is fixed. */
    float aspectRatio() { return (float) aspectRatioX / aspectRatioY; }

    // The image

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.imageUri = null;
        degreesRotated = 0;
        imageMatrix.reset();
        if (bitmap != null)
            shownBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        else
            shownBounds.setEmpty();
        resetWindow();
    }

    /** The uri the image was loaded from; null for an image set as a bitmap. */
    public Uri getImageUri() {
        return imageUri;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /** The whole image in source pixels, or null without an image. */
    public Rect getWholeImageRect() {
        return bitmap != null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : null;
    }

    // The crop window

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0)
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        mCropOverlayView.mFixAspectRatio = true;
        resetWindow();
    }

    /** Whether the crop window keeps a fixed aspect ratio. */
    public boolean isFixAspectRatio() {
        return mCropOverlayView.mFixAspectRatio;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        if (mCropOverlayView.mFixAspectRatio == fixAspectRatio)
            return;
        mCropOverlayView.mFixAspectRatio = fixAspectRatio;
        if (fixAspectRatio)
            resetWindow();
    }

    /** The window over the whole image, or, with a fixed aspect ratio, the largest such window centred on it. */
    private void resetWindow() {
        window.set(0, 0, shownBounds.width(), shownBounds.height());
        if (mCropOverlayView.mFixAspectRatio)
            fitAspectRatio(window);
        mCropOverlayView.invalidate();
    }

    /** Shrinks {@code rect} about its centre to the fixed aspect ratio. */
    void fitAspectRatio(RectF rect) {
        float ratio = aspectRatio();
        float width = rect.width();
        float height = rect.height();
        if (width / height > ratio)
            width = height * ratio;
        else
            height = width / ratio;
        float cx = rect.centerX();
        float cy = rect.centerY();
        rect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }

    /** The window's corners in source pixels: left-top, right-top, right-bottom, left-bottom (x, y each). */
    public float[] getCropPoints() {
        float[] points = {window.left, window.top, window.right, window.top, window.right, window.bottom, window.left, window.bottom};
        if (bitmap == null)
            return new float[8];
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        inverse.mapPoints(points);
        return points;
    }

    /** The source pixels under the window, or null without an image. */
    public Rect getCropRect() {
        if (bitmap == null)
            return null;
        float[] points = getCropPoints();
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i < points.length; i += 2) {
            left = Math.min(left, points[i]);
            right = Math.max(right, points[i]);
            top = Math.min(top, points[i + 1]);
            bottom = Math.max(bottom, points[i + 1]);
        }
        return new Rect(
                Math.max(0, Math.round(left)),
                Math.max(0, Math.round(top)),
                Math.min(bitmap.getWidth(), Math.round(right)),
                Math.min(bitmap.getHeight(), Math.round(bottom)));
    }

    /** Puts the window over {@code rect} (source pixels); null covers the whole image. */
    public void setCropRect(Rect rect) {
        if (rect == null || bitmap == null) {
            resetWindow();
            return;
        }
        RectF mapped = new RectF(rect);
        imageMatrix.mapRect(mapped);
        if (!mapped.intersect(0, 0, shownBounds.width(), shownBounds.height())) {
            resetWindow();
            return;
        }
        window.set(mapped);
        if (mCropOverlayView.mFixAspectRatio)
            fitAspectRatio(window);
        mCropOverlayView.invalidate();
    }

    // Rotating and flipping

    public int getRotatedDegrees() {
        return degreesRotated;
    }

    public void setRotatedDegrees(int degrees) {
        if (degrees != degreesRotated)
            rotateImage(degrees - degreesRotated);
    }

    /** Rotates the image (and the window with it) by {@code degrees}. */
    public void rotateImage(int degrees) {
        if (bitmap == null)
            return;
        transform(new Matrix() {{
            setRotate(degrees);
        }});
        degreesRotated = ((degreesRotated + degrees) % 360 + 360) % 360;
    }

    /** Flips the image (and the window with it) left to right. */
    public void flipImageHorizontally() {
        transform(new Matrix() {{
            setScale(-1, 1);
        }});
    }

    /** Flips the image (and the window with it) upside down. */
    public void flipImageVertically() {
        transform(new Matrix() {{
            setScale(1, -1);
        }});
    }

    /** Applies {@code change} to the shown image, keeping the window over the same source pixels. */
    private void transform(Matrix change) {
        if (bitmap == null)
            return;
        float[] points = getCropPoints();
        imageMatrix.postConcat(change);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(-bounds.left, -bounds.top);
        shownBounds.set(0, 0, bounds.width(), bounds.height());
        imageMatrix.mapPoints(points);
        float left = Math.min(Math.min(points[0], points[2]), Math.min(points[4], points[6]));
        float right = Math.max(Math.max(points[0], points[2]), Math.max(points[4], points[6]));
        float top = Math.min(Math.min(points[1], points[3]), Math.min(points[5], points[7]));
        float bottom = Math.max(Math.max(points[1], points[3]), Math.max(points[5], points[7]));
        window.set(left, top, right, bottom);
        window.intersect(0, 0, shownBounds.width(), shownBounds.height());
        mCropOverlayView.invalidate();
    }

    // Cropping

    /**
     * Crops the image under the window as shown (rotated and flipped), scales it as
     * {@code options} says, saves it to {@code saveUri} and reports the result to the
     * OnCropImageCompleteListener on the main thread. The work runs in the background.
     */
    public void saveCroppedImageAsync(Uri saveUri, Bitmap.CompressFormat format, int quality, int reqWidth, int reqHeight,
                  RequestSizeOptions options) {
        final Bitmap source = bitmap;
        final Rect cropRect = getCropRect();
        final float[] cropPoints = getCropPoints();
        final Rect wholeImageRect = getWholeImageRect();
        final Matrix orientation = new Matrix(imageMatrix);
        final int rotation = degreesRotated;
        new Thread(() -> {
            Exception error = null;
            try {
                if (source == null || cropRect == null || cropRect.isEmpty())
                    throw new IllegalStateException("There is no image to crop");
                // The pixels under the window, turned the way they are shown
                float[] values = new float[9];
                orientation.getValues(values);
                values[Matrix.MTRANS_X] = 0;
                values[Matrix.MTRANS_Y] = 0;
                Matrix turn = new Matrix();
                turn.setValues(values);
                Bitmap cropped = Bitmap.createBitmap(source, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), turn, true);
                Bitmap output = resize(cropped, reqWidth, reqHeight, options);
                try (OutputStream out = "file".equals(saveUri.getScheme())
                        ? new FileOutputStream(saveUri.getPath())
                        : getContext().getContentResolver().openOutputStream(saveUri)) {
                    if (out == null || !output.compress(format, quality, out))
                        throw new IllegalStateException("Could not write the cropped image to " + saveUri);
                }
            } catch (Exception e) {
                error = e;
            }
            CropResult result = new CropResult(imageUri, error == null ? saveUri : null, error, cropPoints,
                    cropRect, wholeImageRect, rotation, 1);
            mainHandler.post(() -> {
                if (onCropImageCompleteListener != null)
                    onCropImageCompleteListener.onCropImageComplete(this, result);
            });
        }, "CropImageView").start();
    }

    /** Scales {@code bitmap} to the requested size as {@code options} says. */
    static Bitmap resize(Bitmap bitmap, int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (reqWidth <= 0 || reqHeight <= 0 || options == null)
            return bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        switch (options) {
            case RESIZE_EXACT:
                return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            case RESIZE_INSIDE:
                if (width <= reqWidth && height <= reqHeight)
                    return bitmap;
                // fall through: scale down to fit
            case RESIZE_FIT: {
                float scale = Math.min((float) reqWidth / width, (float) reqHeight / height);
                return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            }
            default:
                return bitmap;
        }
    }
}
