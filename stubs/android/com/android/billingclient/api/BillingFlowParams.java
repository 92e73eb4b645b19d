// Stand-in for Play Billing 4.0.0's BillingFlowParams, shadowing the library class: the parameters
// of a purchase flow, as the fields that the app's billing code fills in on params it creates.
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {
    public static final String EXTRA_PARAM_KEY_ACCOUNT_ID = "accountId";
    public static final String EXTRA_PARAM_KEY_REPLACE_SKUS_PRORATION_MODE = "prorationMode";
    public static final String EXTRA_PARAM_KEY_VR = "vr";
    public static final String EXTRA_PARAM_KEY_OLD_SKUS = "skusToReplace";
    public static final String EXTRA_PARAM_KEY_OLD_SKU_PURCHASE_TOKEN = "oldSkuPurchaseToken";

    /** Whether the products name the package they belong to. */
    public boolean hasSkuPackageName;
    public String obfuscatedAccountId;
    public String obfuscatedProfileId;
    /** The purchase token of the subscription this purchase replaces, if any. */
    public String oldSkuPurchaseToken;
    public int prorationMode;
    /** The products to buy. */
    public ArrayList<SkuDetails> skuDetails;
    public boolean vrPurchaseFlow;

    public BillingFlowParams() {
    }
}
