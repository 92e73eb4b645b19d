// Stand-in for AHBottomNavigation's item (com.aurelhubert:ahbottomnavigation; the served releases
// need the pre-AndroidX support library): a tab's title, icon and colour resources.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public class AHBottomNavigationItem {
    private int titleRes;
    private int drawableRes;
    private final int colorRes;

    public AHBottomNavigationItem(@StringRes int titleRes, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }

    public void setTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
    }

    public void setDrawable(@DrawableRes int drawableRes) {
        this.drawableRes = drawableRes;
    }

    String getTitle(Context context) {
        return titleRes != 0 ? context.getString(titleRes) : "";
    }

    Drawable getDrawable(Context context) {
        return drawableRes != 0 ? ContextCompat.getDrawable(context, drawableRes) : null;
    }

    int getColor(Context context) {
        return colorRes != 0 ? ContextCompat.getColor(context, colorRes) : 0;
    }
}
