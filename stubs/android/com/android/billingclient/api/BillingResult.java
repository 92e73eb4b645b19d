// Stand-in for Play Billing 4.0.0's BillingResult, shadowing the library class: the same response
// code and debug message, which the app's billing code also sets after creating a result itself.
package com.android.billingclient.api;

public final class BillingResult {
    private int zza;
    private String zzb = "";

    public BillingResult() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() { return zza; }

    public void setResponseCode(int responseCode) { zza = responseCode; }

    public String getDebugMessage() { return zzb; }

    public void setDebugMessage(String debugMessage) { zzb = debugMessage; }

    public static class Builder {
        private int zza;
        private String zzb = "";

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            zza = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            zzb = debugMessage;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.zza = zza;
            result.zzb = zzb;
            return result;
        }
    }
}
