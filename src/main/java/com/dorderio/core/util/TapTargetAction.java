/*
 * Five constants with no fields or behavior of their own.
 */
package com.dorderio.core.util;

public enum TapTargetAction {
    CLICK,
    LONG_CLICK,
    OUTER_CIRCLE_CLICK,
    CANCEL,
    DISMISSED 
}
