/*
 * Predicate accepting a SkuDetails exactly when its sku string is listed in monthlySkus.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class MonthlySkuFilter(private val monthlySkus: List<String>) : (SkuDetails) -> Boolean
{
  override fun invoke(sku: SkuDetails): Boolean {
    return monthlySkus.contains(sku.sku)
  }
}
