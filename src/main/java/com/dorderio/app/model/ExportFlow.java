package com.dorderio.app.model;

import com.dorderio.core.util.HelpersKt;

import analytics.EventParam;

import analytics.Analytics;

public enum ExportFlow {
    SHARE,
    DOWNLOAD,
    CONVERT,
    PRINT,
    SCHEDULE;

    /** Where the export was last started from, for example "feed"; null when not set. */
    private String origin;

    public final String getOrigin() {
        return origin;
    }

    public final void setOrigin(String origin) {
        this.origin = origin;
    }

    public final void trackExport(String source) {
        // SHARE reports the source unchanged. Other flows append '_' and the lower-cased flow,
        // e.g. "editor" with PRINT gives "editor_print".
        Analytics.trackEvent$default(Analytics.INSTANCE, "Export", EventParam.of("from", this != ExportFlow.SHARE ? source + '_' + HelpersKt.nameLowerCase(this) : source), false, false, 12);
    }
}
