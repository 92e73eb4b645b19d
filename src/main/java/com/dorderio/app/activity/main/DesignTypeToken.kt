/*
 * Captures PrintOrder as a Gson TypeToken so Gson can resolve its type.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder

class DesignTypeToken : TypeToken<PrintOrder>()
