/*
 * Captures the List<Design.DesignItem> type so Gson can deserialize design-item arrays.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.Design

class DesignItemListTypeToken : TypeToken<List<Design.DesignItem>>()
