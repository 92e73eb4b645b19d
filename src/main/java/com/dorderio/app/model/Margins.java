/*
 * Immutable four-sided margins with a unit, compared by value.
 */
package com.dorderio.app.model;

import com.google.android.gms.common.annotation.KeepName;

import java.io.Serializable;
import java.util.Objects;

final public class Margins implements Serializable {
    /**
     * Arguments go left, top, right, bottom, then unit.
     */
    public Margins(double left, double top, double right, double bottom, String unit) {
       super();
        this.top = top;
        this.right = right;
        this.left = left;
        this.bottom = bottom;
        this.unit = unit;
    }

    @KeepName private final double top;
    @KeepName private final double right;
    @KeepName private final double bottom;
    @KeepName private final double left;
    @KeepName private final String unit;

    public final String getUnit() {
        return unit;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Margins) {
            final Margins other = (Margins) o;
            // The sides are compared with ==, so 0.0 and -0.0 count as equal.
            return left == other.left && top == other.top && right == other.right && bottom == other.bottom && Objects.equals(unit, other.unit);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so values that are equal under == hash alike; the unit
        // is part of the hash.
        return ((left + 0.0) + " " + (top + 0.0) + " " + (right + 0.0) + " " + (bottom + 0.0) + " " + unit).hashCode();
    }

    @Override
    public String toString() {
        // Lists left, top, right and bottom, and leaves out the unit.
        return left + " " + top + " " + right + " " + bottom;
    }
}
