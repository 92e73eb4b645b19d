// Stand-in for Play Billing 4.0.0's SkuDetails, shadowing the library class (the build's own classes
// come before the AAR's): the same JSON-backed product details, plus i(), the shrunk app's name for
// the product's package name (the library's zzc()).
package com.android.billingclient.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String zza;
    private final JSONObject zzb;

    /** The parsed details, under the field name the app's shrunk build of the library gives them. */
    public final JSONObject b;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        zza = jsonSkuDetails;
        zzb = new JSONObject(jsonSkuDetails);
        b = zzb;
        if (TextUtils.isEmpty(zzb.optString("productId")))
            throw new IllegalArgumentException("SKU cannot be empty.");
        if (TextUtils.isEmpty(zzb.optString("type")))
            throw new IllegalArgumentException("SkuType cannot be empty.");
    }

    public String getOriginalJson() { return zza; }

    public String getSku() { return zzb.optString("productId"); }

    public String getType() { return zzb.optString("type"); }

    public String getPrice() { return zzb.optString("price"); }

    public long getPriceAmountMicros() { return zzb.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return zzb.optString("price_currency_code"); }

    public String getOriginalPrice() {
        return zzb.has("original_price") ? zzb.optString("original_price") : getPrice();
    }

    public long getOriginalPriceAmountMicros() {
        return zzb.has("original_price_micros") ? zzb.optLong("original_price_micros") : getPriceAmountMicros();
    }

    public String getTitle() { return zzb.optString("title"); }

    public String getDescription() { return zzb.optString("description"); }

    public String getSubscriptionPeriod() { return zzb.optString("subscriptionPeriod"); }

    public String getFreeTrialPeriod() { return zzb.optString("freeTrialPeriod"); }

    public String getIntroductoryPrice() { return zzb.optString("introductoryPrice"); }

    public long getIntroductoryPriceAmountMicros() { return zzb.optLong("introductoryPriceAmountMicros"); }

    public String getIntroductoryPricePeriod() { return zzb.optString("introductoryPricePeriod"); }

    public int getIntroductoryPriceCycles() { return zzb.optInt("introductoryPriceCycles"); }

    public String getIconUrl() { return zzb.optString("iconUrl"); }

    /** The package name the product belongs to ("" when the details carry none). */
    public String i() { return zzc(); }

    public int zza() { return zzb.optInt("offer_type"); }

    public String zzb() { return zzb.optString("offer_id"); }

    public final String zzc() { return zzb.optString("packageName"); }

    public String zzd() { return zzb.optString("serializedDocid"); }

    final String zze() { return zzb.optString("skuDetailsToken"); }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SkuDetails))
            return false;
        return TextUtils.equals(zza, ((SkuDetails) o).zza);
    }

    @Override
    public int hashCode() { return zza.hashCode(); }

    @Override
    public String toString() { return "SkuDetails: " + zza; }
}
