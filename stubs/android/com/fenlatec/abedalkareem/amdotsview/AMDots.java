// Stand-in for AMDotsView's AMDots (JitPack-only, not served): a loading indicator of coloured dots,
// one per colour, jumping one after the other while the view is shown (the library's
// AnimationType.JUMP; that enum is the project's own file in this package). Each time it is shown the
// dots jump a few rounds and then rest: an animation without end would keep a paused test looper
// (Robolectric's) busy for ever, so nothing waiting for the screen to settle would return.
package com.fenlatec.abedalkareem.amdotsview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Arrays;

public class AMDots extends View {
    private static final long CYCLE_MILLIS = 1200;
    /** The rounds the dots jump each time the view is shown. */
    private static final int ROUNDS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float spacing;
    private ArrayList<Integer> colors = new ArrayList<>(Arrays.asList(0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5));
    private ValueAnimator animator;
    private float phase;

    public AMDots(Context context) {
        this(context, null);
    }

    public AMDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 5 * density;
        spacing = 6 * density;
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }

    /** One dot per colour, in this order. */
    public void setColors(ArrayList<Integer> colors) {
        this.colors = new ArrayList<>(colors);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = Math.max(colors.size(), 1);
        int width = (int) Math.ceil(count * 2 * dotRadius + (count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(6 * dotRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown())
            startJumping();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isAttachedToWindow() && isShown())
            startJumping();
        else
            stopJumping();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopJumping();
        super.onDetachedFromWindow();
    }

    /** Jumps {@link #ROUNDS} rounds from the start, unless it jumps already. */
    private void startJumping() {
        if (animator != null && animator.isRunning())
            return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MILLIS);
        animator.setRepeatCount(ROUNDS - 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopJumping() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = colors.size();
        if (count == 0)
            return;
        float total = count * 2 * dotRadius + (count - 1) * spacing;
        float x = (getWidth() - total) / 2 + dotRadius;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Each dot jumps during its own slice of the cycle: up and back down (a half sine).
            float local = phase * count - i;
            float lift = local >= 0 && local <= 1 ? (float) Math.sin(Math.PI * local) : 0f;
            paint.setColor(colors.get(i));
            canvas.drawCircle(x, centerY - lift * 2 * dotRadius, dotRadius, paint);
            x += 2 * dotRadius + spacing;
        }
    }
}
