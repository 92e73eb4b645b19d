/*
 * Appends the dot-joined arguments as a final segment to the base key.
 */
package com.dorderio.app.utilities.test;

public class DynamicTestKey extends PlaceholderTestKey {

  private final String placeholderKey = getBaseKey() + ".%s";

  @Override
  public String key(Object... args) {
    return key(placeholderKey, args);
  }
}
