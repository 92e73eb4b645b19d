// Stand-in for Play Billing 4.0.0's SkuDetailsParams, shadowing the library class: the SKU type and
// list of a details query, which the app's billing code also sets on a query it creates itself.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private String zza;
    private List<String> zzb;

    public SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() { return zza; }

    public List<String> getSkusList() { return zzb; }

    /** The SKU type queried, {@link BillingClient.SkuType}. */
    public String getType() { return zza; }

    public void setType(String type) { zza = type; }

    /** The SKUs queried. */
    public List<String> getSkus() { return zzb; }

    public void setSkus(List<String> skus) { zzb = skus; }

    public static class Builder {
        private String zza;
        private List<String> zzb;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            zzb = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            zza = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (zza == null)
                throw new IllegalArgumentException("SKU type must be set");
            if (zzb == null)
                throw new IllegalArgumentException("SKU list must be set");
            SkuDetailsParams params = new SkuDetailsParams();
            params.zza = zza;
            params.zzb = zzb;
            return params;
        }
    }
}
