// Stand-in for Play Billing 4.0.0's ConsumeParams, shadowing the library class: the purchase token
// to consume, which the app's billing code also sets on params it creates itself.
package com.android.billingclient.api;

public final class ConsumeParams {
    private String zza;

    public ConsumeParams() {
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

        public ConsumeParams build() {
            if (zza == null)
                throw new IllegalArgumentException("Purchase token must be set");
            ConsumeParams params = new ConsumeParams();
            params.zza = zza;
            return params;
        }
    }
}
