/*
 * Gives a receipt's purchase_id only for brand_template purchases, otherwise null.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

val BrandTemplatePurchaseId = { receipt: JSONObject ->
  if (receipt.optString("purchase_type") == "brand_template")
    receipt.getLong("purchase_id")
  else null
}
