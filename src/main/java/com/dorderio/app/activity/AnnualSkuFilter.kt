/*
 * Predicate accepting a SkuDetails exactly when its sku string is listed in annualSkus.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class AnnualSkuFilter(private val annualSkus: List<String>) : (SkuDetails) -> Boolean
{
  override fun invoke(sku: SkuDetails): Boolean {
    return annualSkus.contains(sku.sku)
  }
}
