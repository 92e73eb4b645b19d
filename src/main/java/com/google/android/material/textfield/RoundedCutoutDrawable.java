/*
 * Draws the inherited shape and then erases a cutout region with a square top and rounded bottom
 * corners, after trimming a quarter off the requested height. The erase uses a DST_OUT paint, so
 * drawing needs an offscreen layer. When the callback is a View, that view is switched to a
 * hardware layer; otherwise a canvas layer is saved in preDraw and restored in postDraw.
 */
package com.google.android.material.textfield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.google.android.material.shape.ShapeAppearanceModel;

public final class RoundedCutoutDrawable extends CutoutDrawable {

    private final Paint cutoutPaint;
    private final RectF cutoutBounds = new RectF();

    public RoundedCutoutDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        super(shapeAppearanceModel);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.WHITE);
        // DST_OUT keeps the destination only where the source is transparent, so this opaque paint
        // removes whatever lies beneath it.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        cutoutPaint = p;
    }

    public RoundedCutoutDrawable() {
        this(null);
    }

    private int savedLayer;

    private boolean useHardwareLayer(Callback callback) { return callback instanceof View; }

    private void saveCanvasLayer(Canvas canvas) {
        this.savedLayer = canvas.saveLayer(0F, 0F, (float) canvas.getWidth(), (float) canvas.getHeight(), null);
    }

    private void preDraw(Canvas canvas) {
        Callback callback = this.getCallback();
        if (useHardwareLayer(callback)) {
            View view = (View) callback;
            if (view != null) {
                if (view.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE,null);
                }
            }
        } else {
            saveCanvasLayer(canvas);
        }
    }

    private void postDraw(Canvas canvas) {
        if (!useHardwareLayer(this.getCallback())) {
            canvas.restoreToCount(this.savedLayer);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        preDraw(canvas);
        super.draw(canvas);

        // The plain rectangle covers the upper half, keeping its corners square, while the round
        // rect with radius half the height rounds only the lower corners. For bounds 0,0,100,20
        // the rectangle spans y 0 to 10 and the radius is 10.
        canvas.drawRect(cutoutBounds.left, cutoutBounds.top, cutoutBounds.right, cutoutBounds.centerY(), cutoutPaint);
        canvas.drawRoundRect(cutoutBounds, cutoutBounds.height() / 2.0F, cutoutBounds.height() / 2.0F, cutoutPaint);
        postDraw(canvas);
    }

    @Override
    public boolean hasCutout() { return !cutoutBounds.isEmpty(); }

    @Override
    public void setCutout(float left, float top, float right, float bottom) {
        // For example, top 10 and bottom 30 become bottom 25.
        bottom = top + (bottom - top) * 3F / 4F;   // Take off 1/4 of the height of the cutout from the bottom

        // Invalidates only when an edge actually changes, so repeated identical calls do not
        // trigger a redraw.
        if (left != cutoutBounds.left || top != cutoutBounds.top ||
                right != cutoutBounds.right || bottom != cutoutBounds.bottom) {
            cutoutBounds.set(left, top, right, bottom);
            invalidateSelf();
        }
    }
}
