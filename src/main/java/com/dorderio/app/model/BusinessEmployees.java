/*
 * Employee-count bands, each with an inclusive minimum and maximum count.
 */
package com.dorderio.app.model;

import com.dorderio.core.util.HelpersKt;

public enum BusinessEmployees {
    N1(1, 1),
    N2_9(2, 9),
    N10_49(10, 49),
    N50_199(50, 199),
    /**
     * The bands meet end to end from 1 upward, and Integer.MAX_VALUE stands for no upper limit.
     */
    N200_PLUS(200, Integer.MAX_VALUE);

    BusinessEmployees(int minAmount, int maxAmount) {
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
    }

    private final int minAmount;
    private final int maxAmount;
    /**
     * Drops the leading N, so N2_9 gives 2_9.
     */
    private final String value = HelpersKt.nameLowerCase(this).substring(1);

    public final int getMinAmount() {
        return minAmount;
    }

    public final int getMaxAmount() {
        return maxAmount;
    }
}
