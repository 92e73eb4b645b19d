/*
 * Fixes one format pattern at construction and fills it with the joined arguments on each key
 * call.
 */
package com.dorderio.app.utilities.test;

public class NestedTestKey extends PlaceholderTestKey {

  private final String placeholderKey;

  public NestedTestKey() {
    String baseKey = getBaseKey();
    // the placeholder goes before the last segment of the base key
    int lastDot = baseKey.lastIndexOf('.');
    // With no dot, both halves are the whole key, so "item" yields "item.%s.item", while
    // "list.item" yields "list.%s.item".
    String beforeLast = lastDot == -1 ? baseKey : baseKey.substring(0, lastDot);
    String afterLast = lastDot == -1 ? baseKey : baseKey.substring(lastDot + 1);
    placeholderKey = beforeLast + ".%s." + afterLast;
  }

  @Override
  public String key(Object... args) {
    return key(placeholderKey, args);
  }
}
