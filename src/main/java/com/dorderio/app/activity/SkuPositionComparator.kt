/*
 * Orders SkuDetails by their sku's index in skus; unlisted skus get -1 and sort first.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails
import java.util.Comparator

class SkuPositionComparator(private val skus: List<String>) : Comparator<SkuDetails>
{
  override fun compare(o1: SkuDetails, o2: SkuDetails): Int =
    skus.indexOf(o1.sku).compareTo(skus.indexOf(o2.sku))
}
