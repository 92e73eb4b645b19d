/*
 * Gives Gson the ShippingMethod type as a runtime type token.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ShippingMethod
import com.google.gson.reflect.TypeToken

class ShippingMethodTypeToken : TypeToken<ShippingMethod>()
