// Stand-in for Android-Image-Cropper's CropOverlayView (com.theartofdev.edmodo:android-image-cropper
// 2.8.0, not served): draws the image fitted into the view with the crop window over it, the rest
// dimmed, and lets the user drag the window or its corners.
package com.theartofdev.edmodo.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
public class CropOverlayView extends View {
    /**
     * Only the four corners and the inside of the window act as handles in this stub. The
     * library's overlay also lets each edge be dragged on its own.
     */
    private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, RIGHT_BOTTOM = 4, LEFT_BOTTOM = 5;

    /** Whether the crop window keeps a fixed aspect ratio. */
    boolean mFixAspectRatio;

    private final CropImageView owner;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private final float minWindow;
    private final Matrix toView = new Matrix();
    private float scale = 1f;
    private int handle = NONE;
    private float lastX, lastY;

    CropOverlayView(Context context, CropImageView owner) {
        super(context);
        this.owner = owner;
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minWindow = 42 * density;
        dimPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(170, 255, 255, 255));
        borderPaint.setStrokeWidth(3 * density);
    }

    /** Fits the shown image into the view, centred. */
    private void updateToView() {
        RectF shown = owner.shownBounds();
        toView.reset();
        if (shown.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            scale = 1f;
            return;
        }
        scale = Math.min(getWidth() / shown.width(), getHeight() / shown.height());
        toView.setScale(scale, scale);
        toView.postTranslate((getWidth() - shown.width() * scale) / 2, (getHeight() - shown.height() * scale) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = owner.bitmap();
        if (bitmap == null)
            return;
        updateToView();
        Matrix draw = new Matrix(owner.imageMatrix());
        draw.postConcat(toView);
        // This stub draws the image itself. In the library, the overlay draws only the crop
        // window, its border and the dimmed areas, and a separate image view shows the picture
        // underneath.
        canvas.drawBitmap(bitmap, draw, bitmapPaint);

        RectF image = new RectF(owner.shownBounds());
        toView.mapRect(image);
        RectF window = new RectF(owner.window());
        toView.mapRect(window);
        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);
        // Only a plain border is drawn here. The library's overlay also draws corner marks and
        // guidelines.
        canvas.drawRect(window, borderPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (owner.bitmap() == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateToView();
                handle = handleAt(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                if (handle != NONE)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return handle != NONE;
            case MotionEvent.ACTION_MOVE:
                if (handle == NONE)
                    return false;
                drag((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    /** Which part of the window is under the view point x, y. */
    private int handleAt(float x, float y) {
        RectF window = new RectF(owner.window());
        toView.mapRect(window);
        if (near(x, y, window.left, window.top)) return LEFT_TOP;
        if (near(x, y, window.right, window.top)) return RIGHT_TOP;
        if (near(x, y, window.right, window.bottom)) return RIGHT_BOTTOM;
        if (near(x, y, window.left, window.bottom)) return LEFT_BOTTOM;
        return window.contains(x, y) ? MOVE : NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= touchRadius && Math.abs(y - py) <= touchRadius;
    }

    /** Moves the window, or the dragged corner, by dx, dy image pixels, inside the image. */
    private void drag(float dx, float dy) {
        RectF window = owner.window();
        RectF bounds = new RectF(0, 0, owner.shownBounds().width(), owner.shownBounds().height());
        if (handle == MOVE) {
            dx = Math.max(bounds.left - window.left, Math.min(dx, bounds.right - window.right));
            dy = Math.max(bounds.top - window.top, Math.min(dy, bounds.bottom - window.bottom));
            window.offset(dx, dy);
            return;
        }
        float min = Math.min(minWindow / scale, Math.min(bounds.width(), bounds.height()));
        boolean left = handle == LEFT_TOP || handle == LEFT_BOTTOM;
        boolean top = handle == LEFT_TOP || handle == RIGHT_TOP;
        // The opposite corner stays put.
        float anchorX = left ? window.right : window.left;
        float anchorY = top ? window.bottom : window.top;
        float width = Math.max(min, (left ? -dx : dx) + window.width());
        float height = Math.max(min, (top ? -dy : dy) + window.height());
        float maxWidth = left ? anchorX - bounds.left : bounds.right - anchorX;
        float maxHeight = top ? anchorY - bounds.top : bounds.bottom - anchorY;
        width = Math.min(width, maxWidth);
        height = Math.min(height, maxHeight);
        if (mFixAspectRatio) {
            float ratio = owner.aspectRatio();
            if (width / height > ratio)
                width = height * ratio;
            else
                height = width / ratio;
        }
        window.set(
                left ? anchorX - width : anchorX,
                top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width,
                top ? anchorY : anchorY + height);
    }
}
