/*
 * Gives Gson the List of ShippingMethod type at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ShippingMethod
import com.google.gson.reflect.TypeToken

class ShippingMethodListTypeToken : TypeToken<List<ShippingMethod>>()
