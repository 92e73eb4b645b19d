/*
 * Keeps each MaterialButton child's own corner sizes, which the toggle group otherwise overwrites,
 * and writes them back after every measure and removal. addView records a button's corners in
 * cornerSpecs, keyed by child position, and shifts later keys up when inserting at an index.
 * onViewAdded mirrors the child order in trackedChildren, so onViewRemoved can find a removed
 * child's former position, drop its entry and shift later keys down. updateChildShapes then copies
 * the saved corners onto each visible button at the same position. addView also swaps
 * foreground-coloured text and icon tints for the accent colour, keeping their alpha.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import resources.ResourcesKt;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.Button;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

import graphics.ViewUtilsKt;

public final class MaterialButtonToggleGroupWithoutCorners extends MaterialButtonToggleGroup {
    /**
     * Holds four corner sizes; the constructor takes them in the order topLeft, bottomLeft,
     * topRight, bottomRight, which differs from the field order, so callers must follow the
     * parameter order.
     */
    public static final class CornerSpecs {
        public final CornerSize topLeft, topRight, bottomLeft, bottomRight;

        public CornerSpecs(CornerSize topLeft, CornerSize bottomLeft, CornerSize topRight, CornerSize bottomRight) {
            this.topLeft = topLeft;
            this.bottomLeft = bottomLeft;
            this.topRight = topRight;
            this.bottomRight = bottomRight;
        }
    }

    /**
     * Keyed by child position, not by view; a key exists only for MaterialButton children whose
     * shape model was non-null when they were added.
     */
    public final SparseArray<CornerSpecs> cornerSpecs = new SparseArray<>();

    /** Children in their current order, so a removed child's former position can be found. */
    private final ArrayList<View> trackedChildren = new ArrayList<>();

    public MaterialButtonToggleGroupWithoutCorners(Context context) {
        super(context);
    }

    public MaterialButtonToggleGroupWithoutCorners(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialButtonToggleGroupWithoutCorners(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Remember the button's original corners so they can be restored after the group strips them
        {
            // Only MaterialButton children get a corner entry or cause keys to shift.
            MaterialButton c = child instanceof MaterialButton ? (MaterialButton) child : null;

            if (c != null) {
                // An index of -1 means append; for an insert, entries at or after the index move
                // up by one first, so keys 0,1,2 become 0,2,3 for an insert at 1, freeing key 1
                // for the new button.
                if (index > -1)
                    shiftKeys(index, 1);

                ShapeAppearanceModel original = c.getShapeAppearanceModel();

                if (original != null) {
                    SparseArray<CornerSpecs> cornerSpecs = this.cornerSpecs;
                    // When appending, the key is the current entry count: with three entries
                    // stored, the new button gets key 3, which matches its position only while
                    // every earlier child has an entry.
                    int i = index > -1 ? index : cornerSpecs.size();

                    CornerSize topLeft = original.getTopLeftCornerSize();
                    CornerSize bottomLeft = original.getBottomLeftCornerSize();
                    CornerSize topRight = original.getTopRightCornerSize();
                    CornerSize bottomRight = original.getBottomRightCornerSize();

                    cornerSpecs.put(i, new CornerSpecs(topLeft, bottomLeft,
                            topRight, bottomRight));
                }
            }
        }

        // Replace foreground-coloured text and icons with the accent colour, keeping their alpha
        {
            int accent = ResourcesKt.accentColor(child != null ? child.getContext() : null);
            int foreground = ResourcesKt.foregroundColor(child != null ? child.getContext() : null);

            // When the theme's accent equals its foreground there is nothing to swap.
            if (accent != foreground) {
                MaterialButton c = child instanceof MaterialButton ? (MaterialButton) child : null;

                if (c != null) {
                    {
                        ColorStateList original = c.getTextColors();
                        int defaultColor = original.getDefaultColor();

                        // The list is rebuilt only when the highlight-state colour has the
                        // foreground's RGB; it then holds the accent with that colour's alpha byte
                        // (>> 24 & 0xFF, so alpha 128 stays 128), followed by the secondary,
                        // enabled and default colours copied unchanged.
                        if (HelpersKt.isSameRgb(original.getColorForState(Button.TEXT_HIGHLIGHT_STATE_SET, defaultColor), foreground)) {
                            c.setTextColor(
                                new ColorStateList(
                                    Button.TEXT_STATE_SETS,
                                    new int[] {
                                        ViewUtilsKt.withAlpha(accent, original.getColorForState(Button.TEXT_HIGHLIGHT_STATE_SET, defaultColor) >> 24 & 0xFF),
                                        original.getColorForState(Button.TEXT_SECONDARY_STATE_SET, defaultColor),
                                        original.getColorForState(android.widget.Button.ENABLED_STATE_SET, defaultColor),
                                        defaultColor
                                    }
                                )
                            );
                        }
                    }

                    {
                        ColorStateList original = c.getIconTint();
                        int defaultColor = original.getDefaultColor();

                        // Same rule for the icon tint, with a two-entry list: the accent at the
                        // highlight alpha, then the original default colour.
                        if (HelpersKt.isSameRgb(original.getColorForState(Button.ICON_HIGHLIGHT_STATE_SET, defaultColor), foreground)) {
                            c.setIconTint(
                                new ColorStateList(
                                    Button.ICON_STATE_SETS,
                                    new int[] {
                                        ViewUtilsKt.withAlpha(accent, original.getColorForState(Button.ICON_HIGHLIGHT_STATE_SET, defaultColor) >> 24 & 0xFF),
                                        defaultColor
                                    }
                                )
                            );
                        }
                    }
                }
            }
        }

        // Called last, so onViewAdded, which runs inside super.addView, sees the child at its
        // final index after the keys were already shifted.
        super.addView(child, index, params);
    }

    /** Moves every entry keyed at or after from by delta positions. */
    private void shiftKeys(int from, int delta) {
        // Builds a separate array rather than re-keying in place, because putting a shifted key
        // into the array being read could overwrite an entry not yet moved.
        SparseArray<CornerSpecs> shifted = new SparseArray<>();
        for (int k = 0; k < cornerSpecs.size(); k++) {
            int key = cornerSpecs.keyAt(k);
            shifted.put(key >= from ? key + delta : key, cornerSpecs.valueAt(k));
        }
        cornerSpecs.clear();
        for (int k = 0; k < shifted.size(); k++)
            cornerSpecs.put(shifted.keyAt(k), shifted.valueAt(k));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Inserting at the child's own index keeps trackedChildren in the same order as the
        // group's children.
        trackedChildren.add(indexOfChild(child), child);
    }

    private void updateChildShapes() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // GONE children are skipped but still count toward i, so keys stay aligned with child
            // positions.
            if (child.getVisibility() == GONE)
                continue;

            MaterialButton c = child instanceof MaterialButton ? (MaterialButton) child : null;

            if (c != null) {
                CornerSpecs specs = cornerSpecs.get(i);

                if (specs != null)
                    c.setShapeAppearanceModel(
                        c.getShapeAppearanceModel().toBuilder()
                        .setTopLeftCornerSize(specs.topLeft).setTopRightCornerSize(specs.topRight)
                        .setBottomRightCornerSize(specs.bottomRight).setBottomLeftCornerSize(specs.bottomLeft)
                        .build()
                    );
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so the saved corners replace whatever the group set during
        // measure.
        updateChildShapes();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        int index = trackedChildren.indexOf(child);
        // If the child was not tracked, nothing is removed. Entries after its position move down
        // one key.
        if (index > -1) {
            trackedChildren.remove(index);
            // The entry is removed before the shift: removing position 1 from keys 0,1,2 leaves
            // 0,2, then shifting from 2 by -1 gives 0,1.
            cornerSpecs.remove(index);
            shiftKeys(index + 1, -1);
        }
        updateChildShapes();
    }
}
