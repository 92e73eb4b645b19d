/*
 * Lists the kinds of user or organisation, each with a string resource title. It renders that
 * title as an HTML font tag coloured with the context's theme color.
 */
package com.dorderio.app.model;

import android.content.Context;
import android.text.TextUtils;

import resources.ResourcesKt;

import com.dorderio.flyers.R;

public enum UserType {
    PERSONAL(R.string.personal_projects),
    BUSINESS(R.string.my_own_business),
    EMPLOYER(R.string.the_company_i_work_for),
    CLIENTS(R.string.my_clients),
    NONPROFIT(R.string.a_not_for_profit_organization);

    /** The name other screens give {@link #NONPROFIT}. */
    public static final UserType NOT_FOR_PROFIT = NONPROFIT;

    private final int titleId;

    UserType(final int titleId) {
        this.titleId = titleId;
    }

    public final String getHtmlTitle(final Context context) {
        // The title is HTML-escaped before it is wrapped, so characters such as < or & in the
        // string cannot break the tag.
        return "<font color='" + ResourcesKt.toHexColor(ResourcesKt.getThemeColor(context)) +
                "'>" +
                TextUtils.htmlEncode(ResourcesKt.getString(titleId)) +
                "</font>";
    }
}
