// Stand-in for Play Billing 4.0.0's AcknowledgePurchaseParams, shadowing the library class: the
// purchase token to acknowledge, which the app's billing code also sets on params it creates itself.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private String zza;

    public AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() { return zza; }

    public void setPurchaseToken(String purchaseToken) { zza = purchaseToken; }

    public static final class Builder {
        private String zza;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            zza = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (zza == null)
                throw new IllegalArgumentException("Purchase token must be set");
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
            params.zza = zza;
            return params;
        }
    }
}
