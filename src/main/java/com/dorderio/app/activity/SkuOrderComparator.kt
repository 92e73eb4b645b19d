package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails
import java.util.Comparator

/**
 * Compares two skus based on their position in the given list.
 */
class SkuOrderComparator(private val skus: List<String>) : Comparator<SkuDetails>
{
  /**
   * Unlisted skus get index -1 and sort first; a null argument throws.
   */
  override fun compare(o1: SkuDetails?, o2: SkuDetails?): Int =
    skus.indexOf(o1!!.sku).compareTo(skus.indexOf(o2!!.sku))
}
