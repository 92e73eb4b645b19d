/*
 * Lists support request kinds, each with a subject string resource and a noMinCharacters flag.
 * With the third argument, bit 1 picks the report_an_issue subject and bit 2 makes the flag false.
 * The value 3 does both, so LIVE_BUG, UNHAPPY and CANCELATION share that subject; PURCHASE with 1
 * keeps its flag true, and FEATURE_REQUEST with 2 keeps its own subject.
 */
package com.dorderio.app.utilities;

import com.dorderio.flyers.R;

public enum Support {
    CRASH(R.string.report_a_crash, true),
    LIVE_BUG(0, false, 3),
    FEATURE_REQUEST(R.string.request_a_feature, false, 2),
    UNHAPPY(0, false, 3),
    PURCHASE(0, true, 1),
    CANCELATION(0, false, 3),
    COPYRIGHT(R.string.report_copyright_infringement, true);

    private final int subjectId;
    private final boolean noMinCharacters;

    Support(int subjectId, boolean noMinCharacters) {
        this.subjectId = subjectId;
        this.noMinCharacters = noMinCharacters;
    }

    public final boolean getNoMinCharacters() {
        return noMinCharacters;
    }

    public final int getSubjectId() {
        return subjectId;
    }

    // Bit 1 of defaults selects the generic subject, bit 2 makes noMinCharacters false
    Support(int subjectId, boolean noMinCharacters, int defaults) {
        int subject = (defaults & 1) != 0 ? R.string.report_an_issue : subjectId;
        boolean noMin = (defaults & 2) != 0 ? false : noMinCharacters;
        this.subjectId = subject;
        this.noMinCharacters = noMin;
    }
}
