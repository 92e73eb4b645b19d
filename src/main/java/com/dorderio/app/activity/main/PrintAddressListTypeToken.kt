package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.Address

/**
 * Captures the List<Address> type argument at runtime for Gson deserialization.
 */
class PrintAddressListTypeToken : TypeToken<List<Address>>()
