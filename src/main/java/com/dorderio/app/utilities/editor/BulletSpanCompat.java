package com.dorderio.app.utilities.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.annotation.Px;

/**
 * Bullet point indicating a list item whose size won't change with the
 * text size.
 *
 * @param bulletRadius the bullet radius, in pixels
 * @param bulletColor the bullet color
 * @param gapWidth the gap width between bullet and text
 */
public final class BulletSpanCompat implements LeadingMarginSpan, ParcelableSpan {

  @Px
  public final int gap;
  @Px
  public final int radius;
  @ColorInt
  public final int bulletColor;
  public Path circlePath;

  public BulletSpanCompat(int gapWidth, @ColorInt int bulletColor, @Px @IntRange(from = 0) int bulletRadius) {
    gap = gapWidth;
    radius = bulletRadius;
    this.bulletColor = bulletColor;
  }

  @Override
  public int getLeadingMargin(boolean first) {
    // Margin is the bullet diameter plus the gap, e.g. radius 4 and gap 8 give 16 px for every
    // line, first or not.
    return 2 * radius + gap;
  }

  @Override
  public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
      int top, int baseline, int bottom,
      CharSequence text, int start, int end,
      boolean first, @Nullable Layout layout) {
    // Only the line where the span starts gets a bullet; wrapped lines of the same item keep the
    // margin but stay blank.
    if (((Spanned) text).getSpanStart(this) == start) {
      Paint.Style style = p.getStyle();
      int oldColor = p.getColor();
      p.setColor(bulletColor);
      p.setStyle(Paint.Style.FILL);
      float yPosition = (top + bottom) / 2f;
      // dir is the paragraph direction (+1 or -1), so the centre sits one radius inside the margin
      // edge on either side.
      float xPosition = x + dir * radius;
      if (c.isHardwareAccelerated()) {
        // The path is built once at the origin and reused; radius is final, so the cached circle
        // never goes stale.
        if (circlePath == null) {
          circlePath = new Path();
          circlePath.addCircle(0, 0, radius, Path.Direction.CW);
        }
        c.save();
        c.translate(xPosition, yPosition);
        c.drawPath(circlePath, p);
        c.restore();
      } else {
        c.drawCircle(xPosition, yPosition, radius, p);
      }
      // The paint is shared with text drawing, so its colour and style must be put back or the
      // following text would be drawn in the bullet colour.
      p.setColor(oldColor);
      p.setStyle(style);
    }
  }

  @Override
  public int getSpanTypeId() {
    // span type id of a bullet span
    return 8;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are written as four ints in a fixed order; whatever reads this parcel must take them
    // in the same order.
    dest.writeInt(gap);
    // fixed flag written before the color
    dest.writeInt(1);
    dest.writeInt(bulletColor);
    dest.writeInt(radius);
  }

  // The platform's own forms of the two calls above (hidden from apps, abstract in the platform jar)
  public int getSpanTypeIdInternal() {
    return getSpanTypeId();
  }

  public void writeToParcelInternal(Parcel dest, int flags) {
    writeToParcel(dest, flags);
  }
}
