// Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation; the served releases need the
// pre-AndroidX support library): a bottom bar of tabs, each an icon over a title, with the selected
// tab in the accent colour; it can hide and come back, in a CoordinatorLayout also on scroll.
// j(FloatingActionButton, int) is the shrunk app's name for attaching the button behaviour; k() and
// a() rebuild the tab views; d2 is the system navigation bar height (set by reflection by the app).
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {

    public enum TitleState {
        SHOW_WHEN_ACTIVE,
        ALWAYS_SHOW,
        ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        /** @return whether the tab may become the selected one */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int DEFAULT_INACTIVE_COLOR = 0xFF747474;

    private final ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
    private final ArrayList<View> views = new ArrayList<>();
    private final LinearLayout container;
    private final int bottomNavigationHeight;
    private OnTabSelectedListener tabSelectedListener;
    private AHBottomNavigationBehavior<AHBottomNavigation> bottomNavigationBehavior;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private int currentItem = 0;
    private int defaultBackgroundColor = Color.WHITE;
    private int accentColor;
    private int inactiveColor = DEFAULT_INACTIVE_COLOR;
    private boolean translucentNavigationEnabled = false;
    private boolean behaviorTranslationEnabled = true;
    private boolean hidden = false;
    /** Height of the system navigation bar the bar reaches under while translucent navigation is on. */
    private int d2;
    /** The bottom system inset the host reports; when set it is used instead of {@link #d2}. */
    public int s2;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = context.getResources();
        bottomNavigationHeight = dp(56);
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        d2 = id != 0 ? resources.getDimensionPixelSize(id) : 0;
        TypedValue value = new TypedValue();
        accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : 0xFF3F51B5;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, bottomNavigationHeight, Gravity.BOTTOM));
        setBackgroundColor(defaultBackgroundColor);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Rebuilds the tab views; a subclass adds its own layout work around {@link #a()}. */
    public void k() {
        a();
    }

    /** Recreates a view for each tab and sizes the bar (taller by the navigation bar when translucent). */
    public void a() {
        container.removeAllViews();
        views.clear();
        int extra = translucentNavigationEnabled ? (s2 > 0 ? s2 : d2) : 0;
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = bottomNavigationHeight + extra;
        container.setLayoutParams(params);
        container.setPadding(0, 0, 0, extra);
        setBackgroundColor(defaultBackgroundColor);

        Context context = getContext();
        for (int i = 0; i < items.size(); i++) {
            AHBottomNavigationItem item = items.get(i);
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setClickable(true);

            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getDrawable(context));
            tab.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

            TextView title = new TextView(context);
            title.setText(item.getTitle(context));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            tab.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final int position = i;
            tab.setOnClickListener(v -> setCurrentItem(position, true));
            container.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            views.add(tab);
        }
        updateItems();
    }

    /** Colours the tabs and shows their titles for the current selection and title state. */
    private void updateItems() {
        for (int i = 0; i < views.size(); i++) {
            LinearLayout tab = (LinearLayout) views.get(i);
            boolean selected = i == currentItem;
            int color = selected ? accentColor : inactiveColor;
            ImageView icon = (ImageView) tab.getChildAt(0);
            Drawable drawable = icon.getDrawable();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
                icon.setImageDrawable(drawable);
            }
            TextView title = (TextView) tab.getChildAt(1);
            title.setTextColor(color);
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW
                    || (titleState == TitleState.SHOW_WHEN_ACTIVE && selected);
            title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            tab.setSelected(selected);
        }
    }

    public void addItems(List<AHBottomNavigationItem> newItems) {
        items.addAll(newItems);
        k();
    }

    public AHBottomNavigationItem getItem(int position) {
        return items.get(position);
    }

    /** Redraws every tab, e.g. after an item's title or icon changed. */
    public void refresh() {
        k();
    }

    /** The tab view at {@code position}, or null when there is none. */
    public View getViewAtPosition(int position) {
        return position >= 0 && position < views.size() ? views.get(position) : null;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Selects the tab at {@code position}. With {@code useCallback}, the listener is asked first and
     * may refuse the change.
     */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size())
            return;
        if (useCallback && tabSelectedListener != null
                && !tabSelectedListener.onTabSelected(position, position == currentItem))
            return;
        currentItem = position;
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        setBackgroundColor(color);
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        updateItems();
    }

    public void setTitleState(TitleState state) {
        titleState = state;
        updateItems();
    }

    public boolean isTranslucentNavigationEnabled() {
        return translucentNavigationEnabled;
    }

    public void setTranslucentNavigationEnabled(boolean enabled) {
        translucentNavigationEnabled = enabled;
    }

    public boolean isBehaviorTranslationEnabled() {
        return behaviorTranslationEnabled;
    }

    /** Whether the bar slides away on scroll; attaches the scroll behaviour inside a CoordinatorLayout. */
    public void setBehaviorTranslationEnabled(boolean enabled) {
        behaviorTranslationEnabled = enabled;
        if (getParent() instanceof CoordinatorLayout) {
            int navigationBarHeight = translucentNavigationEnabled ? d2 : 0;
            if (bottomNavigationBehavior == null)
                bottomNavigationBehavior = new AHBottomNavigationBehavior<>(enabled, navigationBarHeight);
            else
                bottomNavigationBehavior.setBehaviorTranslationEnabled(enabled, navigationBarHeight);
            ((CoordinatorLayout.LayoutParams) getLayoutParams()).setBehavior(bottomNavigationBehavior);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setBehaviorTranslationEnabled(behaviorTranslationEnabled);
    }

    public boolean isHidden() {
        return bottomNavigationBehavior != null ? bottomNavigationBehavior.isHidden() : hidden;
    }

    public void hideBottomNavigation(boolean withAnimation) {
        if (bottomNavigationBehavior != null) {
            bottomNavigationBehavior.hideView(this, getHeight(), withAnimation);
        } else {
            hidden = true;
            translate(getHeight(), withAnimation);
        }
    }

    public void restoreBottomNavigation(boolean withAnimation) {
        if (bottomNavigationBehavior != null) {
            bottomNavigationBehavior.resetOffset(this, withAnimation);
        } else {
            hidden = false;
            translate(0, withAnimation);
        }
    }

    private void translate(int offset, boolean withAnimation) {
        animate().cancel();
        if (withAnimation)
            animate().translationY(offset).setDuration(300).start();
        else
            setTranslationY(offset);
    }

    /**
     * Keeps {@code fab} above the bar (and above snackbars) when both sit in a CoordinatorLayout;
     * {@code navigationBarHeight} is the part of the bar under the system navigation bar.
     */
    public void j(FloatingActionButton fab, int navigationBarHeight) {
        if (fab.getParent() instanceof CoordinatorLayout)
            ((CoordinatorLayout.LayoutParams) fab.getLayoutParams())
                    .setBehavior(new AHBottomNavigationFABBehavior(navigationBarHeight));
    }
}
