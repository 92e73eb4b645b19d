/*
 * Base for test keys that take arguments: each subclass supplies a pattern with one %s, and the
 * set helpers fill it and store the result as a view's or menu item's content description, doing
 * nothing for a null target.
 */
package com.dorderio.app.utilities.test;

import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;

public abstract class PlaceholderTestKey extends TestKey {

  public abstract String key(Object... args);

  public final String key(String placeholderKey, Object... args) {
    // all arguments are joined with dots and fill the single placeholder
    StringBuilder varMessage = new StringBuilder();
    int count = 0;
    for (Object text : args) {
      // The dot goes before every argument but the first; with no arguments, the %s becomes empty.
      if (++count > 1) {
        varMessage.append(".");
      }
      varMessage.append(text);
    }
    return String.format(placeholderKey, varMessage.toString());
  }

  public final void set(View view, Object... args) {
    if (view != null) {
      view.setContentDescription(key(args));
    }
  }

  public final void set(MenuItem menuItem, Object... args) {
    if (menuItem != null) {
      MenuItemCompat.setContentDescription(menuItem, key(args));
    }
  }
}
