// Stand-in for MaterialRangeBar's RangeBar (com.appyvet:materialrangebar, not served): a horizontal
// bar with ticks and two thumbs that select a range; dragging moves the nearer thumb to the nearest
// tick. Colours of the connecting line, the thumb pins and the thumbs can be set.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a grey bar with two thumbs over 101 evenly spaced ticks, each thumb topped by a plain
 * circle pin, and on touch moves whichever thumb is nearer to the closest tick, never past the
 * other thumb. Unlike the library's RangeBar, it offers no change listener and no way to read or
 * set the thumb indices or the tick range, so the selected range stays inside the view.
 */
public class RangeBar extends View {
    private static final int DEFAULT_TICK_COUNT = 101;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint connectingLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int tickCount = DEFAULT_TICK_COUNT;
    private int leftIndex = 0;
    private int rightIndex = DEFAULT_TICK_COUNT - 1;
    private boolean draggingLeft;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        connectingLinePaint.setStrokeWidth(4 * density);
        connectingLinePaint.setStrokeCap(Paint.Cap.ROUND);
        setConnectingLineColor(0xFF0099CC);
        setPinColor(0xFF0099CC);
        setThumbColor(0xFF0099CC);
    }

    public void setConnectingLineColor(int color) {
        connectingLinePaint.setColor(color);
        invalidate();
    }

    public void setPinColor(int color) {
        pinPaint.setColor(color);
        invalidate();
    }

    public void setThumbColor(int color) {
        thumbPaint.setColor(color);
        invalidate();
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float xOf(int index) {
        float left = getPaddingLeft() + 2 * thumbRadius();
        float right = getWidth() - getPaddingRight() - 2 * thumbRadius();
        return left + (right - left) * index / (tickCount - 1);
    }

    private int nearestIndex(float x) {
        float left = xOf(0);
        float right = xOf(tickCount - 1);
        if (right <= left)
            return 0;
        int index = Math.round((x - left) / (right - left) * (tickCount - 1));
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (6 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.75f;
        canvas.drawLine(xOf(0), y, xOf(tickCount - 1), y, barPaint);
        float leftX = xOf(leftIndex);
        float rightX = xOf(rightIndex);
        canvas.drawLine(leftX, y, rightX, y, connectingLinePaint);
        for (float x : new float[]{leftX, rightX}) {
            canvas.drawCircle(x, y - 2.5f * thumbRadius(), thumbRadius(), pinPaint);
            canvas.drawCircle(x, y, thumbRadius(), thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        int index = nearestIndex(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(event.getX() - xOf(leftIndex)) <= Math.abs(event.getX() - xOf(rightIndex));
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: a tap moves the thumb too
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft)
                    leftIndex = Math.min(index, rightIndex);
                else
                    rightIndex = Math.max(index, leftIndex);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
