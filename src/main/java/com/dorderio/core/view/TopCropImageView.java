/*
 * Scales the drawable uniformly until it covers the padded content area, with no translation. The
 * image therefore stays anchored at the top left, and any overflow is cut off at the bottom or
 * right edge.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

// Display an image view cropping from top

public final class TopCropImageView extends ImageView {

  public TopCropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TopCropImageView(Context context) {
    super(context);
  }

  public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public final void updateImageMatrix() {
    Matrix matrix = getImageMatrix();

    int width = getWidth() - getPaddingLeft() - getPaddingRight();
    int height = getHeight() - getPaddingTop() - getPaddingBottom();
    int intrinsicWidth = getDrawable().getIntrinsicWidth();
    int intrinsicHeight = getDrawable().getIntrinsicHeight();
    float scale;

    // Crop it from top
    if (intrinsicWidth * height > width * intrinsicHeight) {
      scale = (float) height / (float) intrinsicHeight;
    } else {
      scale = (float) width / (float) intrinsicWidth;
    }

    matrix.setScale(scale, scale);

    setImageMatrix(matrix);
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    updateImageMatrix();
  }

  @Override
  public boolean setFrame(int l, int t, int r, int b) {
    // Runs before the frame changes, so it still reads the old size; onLayout then recomputes the
    // matrix with the new one.
    updateImageMatrix();
    return super.setFrame(l, t, r, b);
  }
}
