/*
 * Captures the Design type so Gson can deserialize a design object.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.Design

class DesignTypeToken : TypeToken<Design>()
