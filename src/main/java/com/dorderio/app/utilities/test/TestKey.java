package com.dorderio.app.utilities.test;

import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;

public class TestKey {

  private final String baseKey;
  private final String key;

  /**
   * A null base key means the key is derived from the runtime class name.
   */
  public TestKey(String baseKey) {
    if (baseKey == null) {
      // derived from the class name relative to this package, nested classes joined with dots
      String className = getClass().getName();
      String prefix = "com.dorderio.app.utilities.test.";
      int prefixIndex = className.indexOf(prefix);
      // For example, com.dorderio.app.utilities.test.fontPicker$button$uploadFont gives
      // "fontPicker.button.uploadFont". Classes from other packages keep their full name, with '$'
      // replaced by dots.
      baseKey = (prefixIndex == -1 ? className : className.substring(prefixIndex + prefix.length())).replace('$', '.');
    }
    this.baseKey = baseKey;
    key = baseKey;
  }

  public TestKey() {
    this(null);
  }

  public final String getBaseKey() {
    return baseKey;
  }

  public String getKey() {
    return key;
  }

  public void set(View view) {
    if (view != null) {
      view.setContentDescription(getKey());
    }
  }

  public void set(MenuItem menuItem) {
    if (menuItem != null) {
      MenuItemCompat.setContentDescription(menuItem, getKey());
    }
  }

  /** The items a screen last listed under this key, for the tests to read */
  private java.util.List<?> items = java.util.Collections.emptyList();

  /** Keeps the items a screen lists under this key (null for none), for the tests to read ({@link #getItems}) */
  public void set(java.util.List<?> items) {
    this.items = items != null ? items : java.util.Collections.emptyList();
  }

  public java.util.List<?> getItems() {
    return items;
  }
}
