package com.dorderio.app.model;

import android.graphics.drawable.Drawable;

import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.paymentMethods;
import com.dorderio.core.fragment.FileSourceItem;
import com.dorderio.flyers.R;

/**
 * Each method has a flow code, an icon resource and a title resource. Its content description
 * comes from its test key.
 */
public enum PaymentMethod implements FileSourceItem {
    /**
     * GOOGLE and GOOGLE_PAY use the same test key, so their content descriptions match. Only their
     * flow ("g" or "gp"), icon and title tell them apart.
     */
    GOOGLE(paymentMethods.button.payWithGoogle.INSTANCE, "g", R.drawable.source_google, R.string.pay_with_google),
    CARD(paymentMethods.button.payByCreditCard.INSTANCE, "cc", R.drawable.ic_credit_card_24dp, R.string.pay_by_credit_card),
    GOOGLE_PAY(paymentMethods.button.payWithGoogle.INSTANCE, "gp", R.drawable.google_pay_mark, com.stripe.android.R.string.google_pay);

    private final String flow;
    private final int iconId;
    private Drawable icon;
    private String title;
    private final int titleId;
    private final String contentDescription;

    PaymentMethod(final TestKey key, final String flow, final int iconId, final int titleId) {
        this.flow = flow;
        this.iconId = iconId;
        this.titleId = titleId;
        contentDescription = key.getKey();
    }

    // region FileSourceItem
    @Override
    public Integer getIconId() {
        return iconId;
    }

    public final String getFlow() {
        return flow;
    }

    /** The payment type the order is sent with: the same as {@link #getFlow()} ("g", "cc" or "gp"). */
    public final String getType() {
        return flow;
    }

    /** The string resource of the method's name (the same as {@link #getTitleId()}). */
    public final int getTitleRes() {
        return titleId;
    }

    /** The drawable resource of the method's icon (the same as {@link #getIconId()}). */
    public final int getIconRes() {
        return iconId;
    }

    @Override

    public Integer getTitleId() {
        return titleId;
    }

    @Override
    public String getContentDescription() {
        return contentDescription;
    }

    @Override

    public Drawable getIcon() {
        return icon;
    }

    @Override

    public String getTitle() {
        return title;
    }
    // endregion

}
